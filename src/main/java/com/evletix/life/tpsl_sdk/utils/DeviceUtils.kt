/*
 * Produces a device identifier that persists across calls. createDeviceId checks for a tpslSDK
 * folder in external storage: if it exists, the id is read back from deviceId.txt; if not, the
 * folder is created and an id is taken from preferences or freshly generated, then written to the
 * file. Each id is copied into the "device_info_backup" preferences. When the file is missing or
 * unreadable, getDeviceIdWithSp falls back to that copy: it rewrites the file from it, or creates
 * and stores a new UUID if the copy is absent.
 */
package com.evletix.life.tpsl_sdk.utils

import android.content.Context

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID

/**
 * @des 设备信息
 */
object DeviceUtils {
    /**
     * 获取设备唯一id
     */
    private fun getDeviceId(context: Context): String {
        val dropboxManager =
            context.getSharedPreferences("device_info", Context.MODE_PRIVATE)
        // When the "device_info" preference holds no id, a fresh UUID is used instead.
        val deviceId = dropboxManager.getString("device_id", null) ?: getUUID()
        // Copies the id into the backup preferences that getDeviceIdWithSp reads.
        saveDeviceId(context, deviceId)
        return deviceId
    }

    /**
     * 存本地
     */
    private fun saveDeviceId(context: Context, deviceId: String?) {
        val dropboxManager =
            context.getSharedPreferences("device_info_backup", Context.MODE_PRIVATE)
        dropboxManager.edit().putString("device_id", deviceId).apply()
    }

    /**
     * 从SP拿
     */
    private fun getDeviceIdWithSp(context: Context): String {
        val dropboxManager =
            context.getSharedPreferences("device_info_backup", Context.MODE_PRIVATE)
        val device: String? = dropboxManager.getString("device_id", null)
        // A backed-up id is written back to deviceId.txt; file errors are only logged, and the id
        // is still returned.
        return if (device != null) {
            try {
                val path =
                    "${android.os.Environment.getExternalStorageDirectory().toString()}/tpslSDK/deviceId.txt"
                val fileNew = File(path)
                if (fileNew.exists()) {
                    FileUtils.delete(path)
                }
                fileNew.createNewFile()
                val fos = FileOutputStream(fileNew)
                fos.write(device.toByteArray())
                fos.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            device
        } else {
            // With no backup id, a new one is created and stored, and the file is left untouched.
            val uuid = getUUID()
            saveDeviceId(context, uuid)
            uuid
        }
    }

    /**
     * 永远取本地存的
     */
    private fun getDeviceIdWithLocal(context: Context): String {
        val path =
            android.os.Environment.getExternalStorageDirectory().toString() + "/tpslSDK/deviceId.txt"
        val file = File(path)
        // A missing file defers to the preferences backup.
        if (!file.exists()) {
            return getDeviceIdWithSp(context)
        }
        val input = FileInputStream(path)

        // Reads the whole file with one read sized to its length, and copies the text unchanged
        // into the backup preferences.
        val length: Int = file.length().toInt()
        try {
            val temp = ByteArray(length)
            input.read(temp)
            val deviceId = String(temp)
            saveDeviceId(context, deviceId)
            return deviceId
        } catch (e: Exception) {
            e.printStackTrace()
            return getDeviceIdWithSp(context)
        } finally {
            input.close()
        }
    }

    /**
     * 生成唯一UUID
     */
    private fun getUUID(): String {
        var uuid = UUID.randomUUID().toString()
        // Removing the dashes turns the 36-character UUID into 32 hex characters.
        uuid = uuid.replace("-", "")
        return uuid
    }

    /**
     * 产生deviceId
     * 每次先检查文件夹是否存在
     */
    fun createDeviceId(context: Context): String? {
        // 创建文件夹
        val path = android.os.Environment.getExternalStorageDirectory().toString() + "/tpslSDK"
        val file = File(path)
        // An existing folder means an id was created earlier, so it is read back rather than
        // regenerated.
        if (file.exists()) {
            return getDeviceIdWithLocal(context)
        }
        file.mkdirs()
        val deviceId = getDeviceId(context)
        try {
            // 创建文件
            val fileNew = "$path/deviceId.txt"
            val f = File(fileNew)
            if (!f.exists()) {
                f.createNewFile()
            }
            val fos = FileOutputStream(f)
            fos.write(deviceId.toByteArray())
            fos.close()
        } catch (e: Exception) {
            e.printStackTrace()
            return getDeviceIdWithSp(context)
        }
        return deviceId
    }

}
