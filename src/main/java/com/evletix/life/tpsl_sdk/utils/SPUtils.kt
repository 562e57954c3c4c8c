/*
 * Stores and reads strings in three private SharedPreferences files named by SP constants, one
 * file per save/get pair. Writes use apply, which updates the in-memory copy at once and disk
 * later, so a get right after a save sees the new value.
 */
package com.evletix.life.tpsl_sdk.utils

import android.content.Context
import android.content.SharedPreferences

object SPUtils {
    private fun getSharedPreferences(context: Context, spName: String): SharedPreferences? {
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE)
    }

    fun saveRecordDirPath(context: Context, key: String, dirPath: String) {
        getSharedPreferences(context, SP.FILE_PATH)?.edit()?.putString(key, dirPath)?.apply()
    }

    /**
     * A null key is passed straight to getString. An unsaved key returns null.
     */
    fun getRecordDirPath(context: Context, key: String?): String? {
        return getSharedPreferences(context, SP.FILE_PATH)?.getString(key, null)
    }

    fun savePreviewResult(context: Context, key: String, result: String?) {
        // Saving null stores an empty string, so after that the getter returns "" and no longer
        // returns null.
        getSharedPreferences(context, SP.PREVIEW_RESULT)?.edit()?.putString(key, result ?: "")
            ?.apply()
    }

    fun getPreviewResult(context: Context, key: String?): String? {
        return getSharedPreferences(context, SP.PREVIEW_RESULT)?.getString(key, null)
    }

    /**
     * Only one fixed key is used, so each save overwrites the previous bank record.
     */
    fun saveBankRecord(context: Context, result: String?) {
        getSharedPreferences(context, SP.BANK_RECORD_LIST)?.edit()
            ?.putString("BANK_RECORD", result ?: "")
            ?.apply()
    }

    fun getBankRecord(context: Context): String? {
        return getSharedPreferences(context, SP.BANK_RECORD_LIST)?.getString("BANK_RECORD", null)
    }
}
