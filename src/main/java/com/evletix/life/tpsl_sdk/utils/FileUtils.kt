/*
 * Helper routines for files on device storage: recursive deletion, zipping a folder's direct
 * children, creating directories, copying from assets or between paths, and simple existence and
 * size checks. Each method opens its own streams and works only on the paths it is given, so calls
 * share no state. delete dispatches to deleteFile or deleteDir, and deleteDir calls itself for
 * each subdirectory. Depending on the method, failures come back as a Boolean, are logged, or are
 * thrown as IOException.
 */
package com.evletix.life.tpsl_sdk.utils

import android.content.res.AssetManager
import android.text.TextUtils
import android.util.Log
import android.content.Context

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object FileUtils {
    /**
     * Returns false for a missing path; otherwise files go to deleteFile and anything else goes to
     * deleteDir.
     */
    @Throws(IOException::class)
    fun delete(filePath: String): Boolean {
        val file = File(filePath)
        if (!file.exists()) {
            return false
        }
        if (file.isFile) {
            return deleteFile(filePath)
        }
        return deleteDir(filePath)
    }

    @Throws(IOException::class)
    fun deleteFile(filePath: String): Boolean {
        val file = File(filePath)
        // Short-circuits, so a directory or a missing path yields false and no delete is
        // attempted.
        return file.exists() && file.isFile && file.delete()
    }

    @Throws(IOException::class)
    fun deleteDir(dirPath: String): Boolean {
        val dir = File(dirPath)
        // dir doesn't exist then return false
        if (!(dir.exists() && dir.isDirectory)) {
            return false
        }
        // Stops at the first child that cannot be deleted and keeps the directory; subdirectories
        // are emptied recursively before they are removed.
        var flag = true
        // delete all the files
        for (file in dir.listFiles()) {
            if (file.isFile) {
                flag = deleteFile(file.absolutePath)
                if (!flag) {
                    break
                }
            } else if (file.isDirectory) {
                flag = deleteDir(file.absolutePath)
                if (!flag) {
                    break
                }
            }
        }
        if (!flag) {
            return false
        }
        // Reached only after every child is gone, because a non-empty directory cannot be deleted.
        return dir.delete()
    }

    @Throws(IOException::class)
    fun zipFiles(srcFilePath: String, zipFilePath: String) {
        val zipFile = File(zipFilePath)
        // Removes any old archive first so the output starts empty.
        if (zipFile.exists()) {
            zipFile.delete()
        }
        val file = File(srcFilePath)
        if (!file.exists()) {
            return
        }
        val fos = FileOutputStream(zipFilePath)
        val out = ZipOutputStream(fos)
        // Each direct child becomes an entry named by its bare file name, so the archive keeps no
        // folder paths.
        val fileList = file.listFiles()
        for (fileSec in fileList) {
            val entry = ZipEntry(fileSec.name)
            val fis = FileInputStream(fileSec)
            try {
                out.putNextEntry(entry)
                var len: Int = -1
                var iSize = 4096
                val b = ByteArray(iSize)
                // Copies in 4096-byte chunks until read returns -1.
                while (fis.read(b).also { len = it } != -1) {
                    out.write(b, 0, len)
                }
                out.closeEntry()
            } finally {
                fis.close()
            }
        }
        // finish writes the zip's central directory before the underlying stream closes.
        out.finish()
        out.close()
    }

    fun createTmpDir(context: Context): String {
        // 外部可访问
        var sampleDir = android.os.Environment.getExternalStorageDirectory().toString() + "/baiduTTS"
        Log.d("file_util", sampleDir)
        // Tries the public external folder first, then the app's own external files folder; if
        // both fail, the method throws.
        if (!makeDir(sampleDir)) {
            sampleDir = context.getExternalFilesDir("baiduTTS")!!.absolutePath
            if (!makeDir(sampleDir)) {
                throw RuntimeException("create model resources dir failed :" + sampleDir)
            }
        }
        return sampleDir
    }

    fun makeDir(dirPath: String): Boolean {
        val file = File(dirPath)
        // mkdirs created dir if necessary
        return if (!file.exists()) {
            // create this dir
            file.mkdirs()
        } else true
        // the dir is already exiting, then return true
    }

    @Throws(IOException::class)
    fun copyFromAssets(assets: AssetManager, source: String, dest: String, isCover: Boolean) {
        val file = File(dest)
        // The condition reduces to isCover or a missing destination, so an existing file is kept
        // unless overwriting is requested.
        if (isCover || !isCover && !file.exists()) {
            var `is`: InputStream? = null
            var fos: FileOutputStream? = null
            try {
                `is` = assets.open(source)
                val path = dest
                fos = FileOutputStream(path)
                val buffer = ByteArray(1024)
                var size: Int = 0
                // The loop ends when read returns -1; a zero-byte read writes nothing and the loop
                // continues.
                while (`is`!!.read(buffer, 0, 1024).also { size = it } >= 0) {
                    fos.write(buffer, 0, size)
                }
            } finally {
                // The nested finally closes the input stream even if closing the output throws.
                try {
                    fos?.close()
                } finally {
                    `is`?.close()
                }
            }
        }
    }

    /**
     * 文件不存在返回false，文件存在但是大小不满足返回false
     */
    // 验证文件是否符合标准
    fun checkFileLegal(filePath: String, size: Long): Boolean {
        val file = File(filePath)
        return if (!file.exists()) {
            // The comparison is strict: with size 1024, a file of exactly 1024 bytes fails the
            // check.
            false
        } else file.length() > size
    }

    fun createLogFile(dirPath: String): String? {
        var result: String? = null
        try {
            val dir = File(dirPath)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            // Only builds a name containing a millisecond timestamp; the file itself is not
            // created here.
            result = dirPath + "/log_" + System.currentTimeMillis() + ".txt"
        } catch (ignored: Exception) {
        }
        return result
    }

    /**
     * 检查文件是否存在
     */
    fun fileExist(filePath: String): Boolean {
        // An empty path is rejected before the file system is touched.
        return if (TextUtils.isEmpty(filePath)) {
            false
        } else File(filePath).exists()
    }

    fun copyFile(sourceFilePath: String, targetFilePath: String): Boolean {
        var fop: FileOutputStream? = null
        var fip: FileInputStream? = null
        try {
            var targetFile = File(targetFilePath)
            if (targetFile.parentFile != null) {
                if (!targetFile.parentFile.exists()) {
                    targetFile.parentFile.mkdirs()
                }
            }
            // An existing target is deleted and rewritten from scratch.
            if (targetFile.exists()) {
                targetFile.delete()
            }
            fop = FileOutputStream(targetFilePath)
            fip = FileInputStream(sourceFilePath)
            val buffer = ByteArray(1024)
            var size: Int = 0
            while (fip.read(buffer, 0, 1024).also { size = it } >= 0) {
                fop.write(buffer, 0, size)
            }
            // Any failure, such as a missing source, is logged and returns false; each stream is
            // closed in its own try, so one failed close does not skip the other.
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            try {
                fop?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                fip?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
