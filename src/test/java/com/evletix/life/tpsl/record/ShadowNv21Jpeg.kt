/*
 * Shadows YuvImage so that compressToJpeg works under Robolectric; RecordVideoCheckTest turns it
 * on through @Config. The real object's NV21 buffer and size are read through @RealObject. The
 * requested rectangle is clipped to the image, each pixel is converted to packed ARGB, and
 * Bitmap.compress writes the output.
 */
package com.evletix.life.tpsl.record

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.YuvImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.OutputStream

/**
 * The device's NV21 → JPEG encoder, which Robolectric's native graphics lack (YuvImage.compressToJpeg gives false):
 * converts the NV21 pixels of the rectangle to RGB (BT.601) and writes them as a JPEG through Bitmap.compress.
 */
@Implements(YuvImage::class)
class ShadowNv21Jpeg {
    @RealObject
    lateinit var real: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        val w = real.width
        val h = real.height
        val data = real.yuvData
        // Clips a copy, so the caller's Rect is left unchanged. The inline apply lets return false
        // leave compressToJpeg when the rectangle misses the image.
        val r = Rect(rectangle).apply { if (!intersect(0, 0, w, h)) return false }
        val pixels = IntArray(r.width() * r.height())
        for (y in r.top until r.bottom) for (x in r.left until r.right) {
            // The luma plane has one byte per pixel; 16 is subtracted for the video range.
            val yy = (data[y * w + x].toInt() and 0xff) - 16
            // Chroma starts after the w*h luma bytes, and each 2×2 block shares one V,U pair. For
            // pixel (5,3) of a 640×480 image the pair is at 307200 + 640 + 4 = 307844.
            val uv = w * h + (y / 2) * w + (x / 2) * 2
            // NV21 stores V before U within each pair.
            val v = (data[uv].toInt() and 0xff) - 128
            val u = (data[uv + 1].toInt() and 0xff) - 128
            // toInt truncates toward zero before the value is clamped to 0..255.
            fun clamp(c: Double) = c.toInt().coerceIn(0, 255)
            val red = clamp(1.164 * yy + 1.596 * v)
            val green = clamp(1.164 * yy - 0.813 * v - 0.391 * u)
            val blue = clamp(1.164 * yy + 2.018 * u)
            // Packs opaque ARGB into an index relative to the top-left of the clipped rectangle.
            pixels[(y - r.top) * r.width() + (x - r.left)] = (0xff shl 24) or (red shl 16) or (green shl 8) or blue
        }
        // Returns whatever Bitmap.compress returns, with quality passed through.
        return Bitmap.createBitmap(pixels, r.width(), r.height(), Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
