package com.evletix.life.tpsl_sdk.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

object FileSelectUtils {
    /**
     * Opens the system file picker for one openable file of the given MIME type; the result comes
     * back to the activity's onActivityResult with requestCode.
     */
    fun openSystemFile(activity: Activity, requestCode: Int, mimeType: String) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = mimeType
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        activity.startActivityForResult(Intent.createChooser(intent, "选择文件"), requestCode)
    }

    /**
     * The picked items as file paths where they can be resolved, else as "content://..." strings;
     * null when there is no result.
     */
    fun getFilePath(context: Context, data: Intent?): List<String>? {
        if (data == null) return null
        val uris = ArrayList<Uri>()
        val clipData = data.clipData
        if (clipData != null) {
            for (i in 0 until clipData.itemCount) {
                clipData.getItemAt(i).uri?.let { uris.add(it) }
            }
        }
        data.data?.let { if (!uris.contains(it)) uris.add(it) }
        val paths = ArrayList<String>()
        for (uri in uris) {
            val path = try {
                UriUtils.uri2FilePath(context, uri)
            } catch (e: Exception) {
                null
            }
            paths.add(if (!path.isNullOrEmpty() && File(path).exists()) path else uri.toString())
        }
        return paths
    }

    /**
     * Copies the content behind uri to destPath, creating the parent directories.
     */
    fun copyUriToFile(context: Context, uri: Uri, destPath: String): Boolean {
        return try {
            val destFile = File(destPath)
            destFile.parentFile?.let { if (!it.exists()) it.mkdirs() }
            val input = context.contentResolver.openInputStream(uri) ?: return false
            input.use { ins ->
                FileOutputStream(destFile).use { out ->
                    ins.copyTo(out)
                    out.flush()
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
