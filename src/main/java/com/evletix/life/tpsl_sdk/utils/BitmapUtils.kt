/*
 * Converts between encoded images, camera NV21 frames, Bitmaps and JPEG files, and draws QR codes
 * into bitmaps. Decoding paths turn bytes into a Bitmap, and can mirror it horizontally with a -1
 * x-scale matrix. NV21 frames are first compressed in memory to JPEG at quality 50 and then
 * decoded. Saving paths write JPEG either into a directory or to an exact path. Orientation
 * correction chains getPictureDegree, rotateBitmap and saveBitmapToFile: it reads the EXIF angle,
 * decodes and rotates the file, recycles the decoded source and writes the result next to the
 * original.
 */
package com.evletix.life.tpsl_sdk.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.ExifInterface
import android.text.TextUtils

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Hashtable

object BitmapUtils {

    /**
     * 把已编码的图片数据解码为bitmap
     * @param data 图片数据
     */
    fun decode2Bitmap(data: ByteArray): Bitmap {
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
        return bitmap
    }

    fun decode2BitmapWithMirror(data: ByteArray): Bitmap {
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
        val width = bitmap.width
        val height = bitmap.height
        val matrix = Matrix()
        // An x factor of -1 mirrors left to right about the origin; createBitmap applies the
        // matrix and moves the flipped result back into positive coordinates, and filter true
        // smooths it.
        matrix.postScale(-1F, 1F)
        val newBm = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
        return newBm
    }

    /**
     * Reads data as one NV21 frame of width x height, which needs width * height * 3 / 2 bytes,
     * for example 460800 bytes for 640x480, and decodes it by way of a temporary JPEG.
     */
    fun decode2Bitmap(data: ByteArray, width: Int, height: Int): Bitmap {
        val image = YuvImage(
            data,
            ImageFormat.NV21,
            width,
            height,
            null
        )
        val stream = ByteArrayOutputStream()
        // The crop rectangle covers the whole frame, and quality 50 makes this step lossy.
        image.compressToJpeg(Rect(0, 0, width, height), 50, stream)
        val rawImage: ByteArray = stream.toByteArray()
        // 使用Bitmap进行decode
        val bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.size)
        return bitmap
    }

    /**
     * Decodes through the same NV21-to-JPEG route as the overload above, then mirrors horizontally
     * the same way as the single-argument mirror decoder.
     */
    fun decode2BitmapWithMirror(data: ByteArray, width: Int, height: Int): Bitmap {
        val image = YuvImage(
            data,
            ImageFormat.NV21,
            width,
            height,
            null
        )
        val stream = ByteArrayOutputStream()
        image.compressToJpeg(Rect(0, 0, width, height), 50, stream)
        val rawImage: ByteArray = stream.toByteArray()
        // 使用Bitmap进行decode
        val bitmap1 = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.size)

        // These locals shadow the width and height parameters and take the decoded bitmap's own
        // size.
        val width = bitmap1.width
        val height = bitmap1.height
        val matrix = Matrix()
        matrix.postScale(-1F, 1F)
        val newBm = Bitmap.createBitmap(bitmap1, 0, 0, width, height, matrix, true)
        return newBm
    }

    /**
     * 把bitmap压缩为JPEG字节数组
     * @param bitmap 需要压缩的Bitmap
     */
    fun bitmap2ByteArray(bitmap: Bitmap): ByteArray {
        val output = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output) //quality=100
        return output.toByteArray()
    }

    /**
     * 将bitmap保存为文件
     *
     * @param path 保存的文件地址，如Environment.getExternalStorageDirectory()+ "/myapp/images"
     * @param bitmap 需要保存的bitmap
     * @return 返回保存文件的路径
     *
     */
    fun save2File(path: String, bitmap: Bitmap): String {
        val file = File(path)
        // Creates the whole missing directory chain; the file name comes from the current time in
        // milliseconds.
        if (!file.exists()) {
            file.mkdirs()
        }
        val dest = "$path/${System.currentTimeMillis()}.jpg"
        val saveImg = File(dest)

        // Any failure while writing is swallowed, and the path is still returned, so a returned
        // path does not show that the file exists.
        try {
            val stream = FileOutputStream(saveImg)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream)
            stream.flush()
            stream.close()
        } catch (e: Exception) {
        }
        return saveImg.absolutePath
    }

    /**
     * 将bitmap保存为文件，保存前删除目录中第一个名称包含该文件名的文件
     *
     * @param path 保存的文件地址，如Environment.getExternalStorageDirectory()+ "/myapp/images"
     * @param name 文件名（不含扩展名）
     * @param bitmap 需要保存的bitmap
     * @return 返回保存文件的路径
     *
     */
    fun save2File(path: String, name: String, bitmap: Bitmap): String {
        val file = File(path)
        if (!file.exists()) {
            file.mkdirs()
        }
        val dest = "$path/${name}.jpg"

        // listFiles gives null when path is not a readable directory, and then nothing is deleted.
        val fList = file.listFiles()
        if (fList != null) {
            for (f in fList) {
                // Only the first entry whose name contains name as a substring is deleted, then
                // the loop stops; for example, name "a" matches "cat.jpg" as readily as "a.jpg",
                // whichever comes first.
                if (f.name.contains(name)) {
                    f.delete()
                    break
                }
            }
        }
        val saveImg = File(dest)

        try {
            // use closes the stream even when an exception is thrown, and turning a false from
            // compress into an IOException sends control to the catch, which deletes the partial
            // file.
            FileOutputStream(saveImg).use { stream ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
                    throw IOException("compress failed: $dest")
                }
                stream.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            saveImg.delete()
        }
        // The path comes back even after a failed write has deleted the file.
        return saveImg.absolutePath
    }

    fun generateQRImage(url: String, width: Int, height: Int): Bitmap? {
        try {
            // An empty url returns null before any encoding is done.
            if ("" == url) {
                return null
            }
            // The UTF-8 hint makes the encoder write non-ASCII text as UTF-8 bytes.
            val hints = Hashtable<EncodeHintType, Any>()
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8")

            val writer = QRCodeWriter()
            val codewriter = writer.encode(url, BarcodeFormat.QR_CODE,
                width, height, hints)

            // Pixels are stored row by row at index y * width + x; at width 200, point (3, 2) is
            // index 403.
            val pixels = IntArray(width * height)

            for (y in 0 until height) {
                for (x in 0 until width) {
                    if (codewriter.get(x, y)) {
                        // Set modules become opaque black and all others opaque white, in ARGB
                        // form.
                        pixels[y * width + x] = 0xff000000.toInt()
                    } else {
                        pixels[y * width + x] = 0xffffffff.toInt()
                    }
                }
            }
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)

            return bitmap
        } catch (e: Exception) {
            return null
        }
    }
    /**
     * 保存图片至路径
     * @param path 图片保存物理路径
     * @param bitmap 需要保存的图片
     * @param format 图片格式
     * @return true 保存成功 false 保存失败
     */
    fun saveBitmapToFile(path: String, bitmap: Bitmap, format: Bitmap.CompressFormat? = null): Boolean
    {
        // result stays false for an empty path or any exception; it becomes true once compress and
        // flush return without throwing.
        var result = false
        if (!TextUtils.isEmpty(path)) {
            var out: FileOutputStream? = null
            try
            {
                val file = File(path)
                if (!file.parentFile.exists()) {
                    file.parentFile.mkdirs()
                }
                // An existing file is deleted first, so the write replaces it.
                if (file.exists()) {
                    file.delete()
                }
                out = FileOutputStream(file)
                // A null format falls back to JPEG; quality 100 matters only for lossy formats.
                bitmap.compress(format ?: Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
                result = true
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
            finally {
                // Errors on close are ignored and leave result as it is.
                try {
                    out?.close()
                }
                catch (e: Exception) {
                }
            }
        }
        return result
    }

    /**
     * 获取图片宽高
     */
    fun getBitmapSize(path: String): IntArray
    {
        val options = BitmapFactory.Options()
        // A bounds-only decode reads the header without allocating pixels; if decoding fails,
        // outWidth and outHeight are -1.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        return intArrayOf(options.outWidth, options.outHeight)
    }

    /**
     * 指定出图片路径指定出img
     * 并缩放到指定大小
     *
     * @param path 文件路径
     * @param targetWidth 指定宽度
     * @param targetHeight 指定高度
     */
    fun scaleBitmap(path: String, targetWidth: Int, targetHeight: Int): Bitmap?
    {
        try
        {
            // decodeFile returns null for a missing or undecodable file; that null fails the
            // non-null parameter of the Bitmap overload, and the catch turns it into a null
            // result.
            val bitmap = BitmapFactory.decodeFile(path)
            return scaleBitmap(bitmap, targetWidth, targetHeight)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * 将图片缩放到指定宽高
     *
     * @param bm 原bitmap
     * @param targetWidth 指定宽度
     * @param targetHeight 指定高度
     * @return 新bitmap
     */
    fun scaleBitmap(bm: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap?
    {
        try
        {
            val w = bm.width
            val h = bm.height

            val matrix = Matrix()

            // x and y are scaled separately, so the aspect ratio is not kept; 400x200 to 100x100
            // gives factors 0.25 and 0.5.
            val scaleWidht = 1f * targetWidth / w
            val scaleHeight = 1f * targetHeight / h

            // Pivoting at the origin makes the scaled image start at the top-left corner and fill
            // the target exactly.
            matrix.postScale(scaleWidht, scaleHeight, 0f, 0f)

            // 建立新的bitmap，其内容是对原bitmap的缩放后的图
            val targetBmp = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565)
            // The target uses RGB_565, so it has no alpha channel.
            val targetCanvas = Canvas(targetBmp)
            targetCanvas.drawBitmap(bm, matrix, Paint())

            return targetBmp
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }
    /**
     * 获取图片旋转的角度
     * @param path 文件路径
     * @return 0/90/180/270
     */
    fun getPictureDegree(path: String?): Int
    {
        // degree stays 0 for a null or unreadable path, for ORIENTATION_NORMAL and for every other
        // tag value, mirrored orientations included.
        var degree = 0
        try
        {
            // 从指定路径下读取图片，并获取其EXIF信息
            val exifInterface = ExifInterface(path)
            // 获取图片的旋转信息
            val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            when (orientation)
            {
                ExifInterface.ORIENTATION_ROTATE_90 -> // → 90度
                    degree = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> // → 180度
                    degree = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> // →270度
                    degree = 270
                else -> {
                }
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
        return degree
    }

    fun rotateBitmap(path: String?, degree: Int): Bitmap?
    {
        if (path == null) {
            return null
        }
        try {
            // The freshly decoded source is passed with recycle set to true, since this call is
            // its only holder; a null decode passes through as null.
            return rotateBitmap(BitmapFactory.decodeFile(path), degree, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 将图片旋转指定角度
     * @param  bitmap 源 bitmap
     * @param degree 旋转的角度
     * @param recycleSourceBitmap 是否回收源 bitmap
     * @return 旋转后的bitmap
     */
    private fun rotateBitmap( bitmap: Bitmap?, degree: Int,recycleSourceBitmap: Boolean): Bitmap? {
        if(bitmap == null){
            return bitmap
        }
        // 旋转图片
        val m = Matrix()
        // The rotation pivots on the centre, and createBitmap shifts the rotated bounds back to
        // the origin, so 90 or 270 degrees swap the sides: 400x300 becomes 300x400.
        m.setRotate(degree.toFloat(), (bitmap.width / 2).toFloat(), (bitmap.height / 2).toFloat())
        val newBitmap =
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)

        // createBitmap may return the source itself when the matrix changes nothing, as at 0
        // degrees; the identity check stops the result from being recycled.
        if(recycleSourceBitmap && newBitmap !== bitmap){
            bitmap.recycle()
        }

        return newBitmap
    }

    /**
     * 纠正图片为正方向
     *
     * @param sourcePath 原文件路径
     * @param targetPath 新文件路径
     * @return 新文件路径，无需旋转或保存失败时返回原文件路径
     */
    fun rotateAndSavePic(sourcePath: String, targetPath: String): String
    {
        // Angle 0 covers both upright images and unreadable EXIF, and either way the source path
        // comes back untouched.
        val angle = getPictureDegree(sourcePath)
        if (angle == 0)
        {
            return sourcePath
        }

        val newBitmap = rotateBitmap(sourcePath, angle)
        // Falls back to sourcePath if decoding or saving fails; because no format is passed, the
        // saved file is always JPEG whatever targetPath's extension.
        return if (newBitmap != null && saveBitmapToFile(targetPath, newBitmap)) targetPath else sourcePath
    }
    /**
     * 纠正图片为正方向
     *
     * @param sourcePath 原文件路径
     * @return 新文件路径
     */
    fun rotateAndSavePic(sourcePath: String): String {
        // /a/pic.png becomes /a/pic_temp.png, and /a/pic becomes /a/pic.temp. The last dot
        // anywhere in the path is used, so /x.d/pic gives /x_temp.d/pic.
        val lastDotIndex = sourcePath.lastIndexOf('.')
        val destPath: String
        if(lastDotIndex > 0){
            val fileName = sourcePath.substring(0, lastDotIndex)
            val suffix = sourcePath.substring(lastDotIndex)
            destPath = "${fileName}_temp${suffix}"
        }else{
            destPath = "${sourcePath}.temp"
        }
        return rotateAndSavePic(sourcePath, destPath)
    }
}
