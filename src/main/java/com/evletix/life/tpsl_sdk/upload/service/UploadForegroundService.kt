/*
 * Runs as a foreground service that shows an upload-icon notification, which lets the process keep
 * running while uploads proceed; it does no upload work itself and cannot be bound.
 */
package com.evletix.life.tpsl_sdk.upload.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

class UploadForegroundService : Service() {

    companion object {
        const val NOTIFICATION_ID = 0x100
        const val NOTIFICATION_CHANNEL = "tpsl"
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("upload_service", "onCreate")
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O; on older versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    NOTIFICATION_CHANNEL,
                    "示例双录",
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .build()
        // Must be called soon after a start through startForegroundService, or the system stops
        // the app; the id passed here must be non-zero.
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Returning null means clients can only start this service, never bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
