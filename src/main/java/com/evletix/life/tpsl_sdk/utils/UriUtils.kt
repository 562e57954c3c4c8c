/*
 * Resolves a content or file Uri to a filesystem path string and returns null whenever it cannot.
 * uri2FilePath branches first on API level and then on the document provider's authority.
 * External-storage documents are mapped straight onto the external storage directory. Downloads
 * documents, media documents and plain content Uris are resolved by asking a content provider for
 * its DATA column through getDataColumn, and file Uris return their own path.
 */
package com.evletix.life.tpsl_sdk.utils

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

object UriUtils {
    /**
     * Returns null for a non-primary storage volume, a non-numeric download id, an unknown media
     * type, any document authority other than the three checked, or an empty query result.
     */
    fun uri2FilePath(context: Context, uri: Uri): String? {
        var path: String? = null
        val sdkVersion = Build.VERSION.SDK_INT
        path = if (sdkVersion >= 19) { // api >= 19
            if (DocumentsContract.isDocumentUri(context, uri)) {
                val documentId = DocumentsContract.getDocumentId(uri)
                if (isExternalStorageDocument(uri)) {
                    val divide = documentId.split(":")
                    val type = divide[0]
                    // For a document id such as primary:DCIM/a.jpg, divide is [primary,
                    // DCIM/a.jpg], and the result is the external storage directory followed by
                    // /DCIM/a.jpg.
                    if (divide.size >= 2 && "primary".equals(type, ignoreCase = true)) {
                        Environment.getExternalStorageDirectory()
                            .toString() + "/" + divide[1]
                    } else {
                        null
                    }
                } else if (isDownloadsDocument(uri)) {
                    val downloadUri = Uri.parse("content://downloads/public_downloads")
                    // The document id must be numeric here. Otherwise the path is null.
                    val id = documentId.toLongOrNull()
                    if (id == null) null else getDataColumn(context, ContentUris.withAppendedId(downloadUri, id), null, null)
                } else if (isMediaDocument(uri)) {
                    val divide = documentId.split(":")
                    if (divide.size >= 2) {
                        val type = divide[0]
                        var contentUri: Uri? = null
                        // A type other than image, video or audio leaves contentUri null, and
                        // the path is then null.
                        when (type) {
                            "image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            "video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            "audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        }
                        val selection = "_id=?"
                        // For a media id such as image:15, divide[1] is 15 and binds to the
                        // placeholder, selecting the row with _id=15 from the images table.
                        val selectionArgs = arrayOf(divide[1])
                        if (contentUri == null) null else getDataColumn(context, contentUri, selection, selectionArgs)
                    } else {
                        null
                    }
                } else {
                    null
                }
            } else {
                // For a non-document Uri, the file scheme returns its path directly, and any other
                // Uri, such as a content Uri, is queried for its DATA column.
                if ("file".equals(uri.scheme, ignoreCase = true)) {
                    uri.path
                } else {
                    getDataColumn(context, uri, null, null)
                }
            }
        } else { // api <19
            // Below API 19 no document check is made, so the scheme alone decides between the path
            // and the query.
            if ("file".equals(uri.scheme, ignoreCase = true)) {
                uri.path
            } else {
                getDataColumn(context, uri, null, null)
            }
        }
        return path
    }

    private fun isExternalStorageDocument(uri: Uri): Boolean = "com.android.externalstorage.documents" == uri.authority

    private fun isDownloadsDocument(uri: Uri): Boolean = "com.android.providers.downloads.documents" == uri.authority

    private fun isMediaDocument(uri: Uri): Boolean = "com.android.providers.media.documents" == uri.authority

    /**
     * Projects only the DATA column and returns its value from the first row, or null when the
     * cursor is null or has no rows; uri must be non-null, or the !! throws.
     */
    private fun getDataColumn(context: Context, uri: Uri?, selection: String?, selectionArgs: Array<String>?): String? {
        var cursor: Cursor? = null
        val column = MediaStore.MediaColumns.DATA
        val projection = arrayOf(column)
        try {
            cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                // If the provider's result has no DATA column, this throws, and the exception goes
                // to the caller.
                val cindex = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(cindex)
            }
        } finally {
            // The finally block closes the cursor even after the early return from the first row
            // or after an exception from the query.
            if (cursor != null &&!cursor.isClosed) {
                cursor.close()
            }
        }
        return null
    }
}
