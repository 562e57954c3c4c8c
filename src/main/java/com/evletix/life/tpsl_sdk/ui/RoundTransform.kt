/*
 * Glide BitmapTransformation that first fit-centres the source into the requested size, then
 * redraws it with rounded corners of radius pixels. The result is a same-size ARGB_8888 bitmap in
 * which everything outside the rounded rectangle stays unpainted.
 */
package com.evletix.life.tpsl_sdk.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/**
 * 圆角图片
 */
class RoundTransform(var context:Context, val radius:Float): BitmapTransformation() {
    /**
     * The radius applies to the fitted bitmap. When the aspect ratios differ, that bitmap can be
     * smaller than outWidth × outHeight in one dimension, and its own corners are the ones
     * rounded.
     */
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val bitmap = TransformationUtils.fitCenter(pool, toTransform, outWidth, outHeight)
        return roundCrop(pool, bitmap)
    }

    private fun roundCrop(pool: BitmapPool, source: Bitmap): Bitmap {
        // A bitmap from Glide's pool is reused when available; otherwise a new one is allocated.
        var result = pool.get(source.width, source.height, Bitmap.Config.ARGB_8888)
        if (result == null) {
            result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        }
        val canvas = Canvas(result!!)
        val paint = Paint()
        // The shader maps source pixels one-to-one because the rectangle below exactly matches the
        // source bounds, so CLAMP edge handling never shows.
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true
        val rectF = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat())
        canvas.drawRoundRect(rectF, radius, radius, paint)
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {

    }
}
