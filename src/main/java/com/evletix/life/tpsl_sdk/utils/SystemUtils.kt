/*
 * Answers device-state questions straight from system services: battery percentage, free storage,
 * stream volumes, headset connection and network reachability. Each call queries the service
 * again, and the object keeps no state. Failures that a method checks for or catches give a
 * neutral value (-1, 0, 0f or false) instead of an exception.
 */
package com.evletix.life.tpsl_sdk.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs

object SystemUtils {
    /**
     * Battery level in percent (0-100); -1 when unknown.
     */
    fun getBatteryLeft(context: Context): Int {
        val manager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        // Int.MIN_VALUE marks a missing manager, and any value outside 0..100 falls through to the
        // battery broadcast below.
        val capacity = manager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: Int.MIN_VALUE
        if (capacity in 0..100) return capacity
        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
        // intent without starting to listen.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return -1
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // The level is scaled to percent with integer division, e.g. level 45 on scale 50 gives
        // 90. A negative level or a non-positive scale gives -1.
        return if (level < 0 || scale <= 0) -1 else level * 100 / scale
    }

    /**
     * Free space, in GB, on the storage that holds the recordings (external files dir, else the
     * internal files dir).
     */
    fun getStorageLeftInGB(context: Context): Float {
        return try {
            // Without the app's external files dir, mounted shared storage is used, and otherwise
            // the internal files dir.
            val dir = context.getExternalFilesDir(null)
                ?: if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) Environment.getExternalStorageDirectory() else context.filesDir
            val stat = StatFs(dir.path)
            // Dividing the app-usable bytes by 1024³ gives GB, e.g. 5,368,709,120 bytes gives 5.0.
            stat.availableBytes / (1024f * 1024f * 1024f)
        } catch (e: Exception) {
            e.printStackTrace()
            0f
        }
    }

    fun getMaxVolume(context: Context, streamType: Int): Int {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return 0
        return audioManager.getStreamMaxVolume(streamType)
    }

    fun getCurrentVolume(context: Context, streamType: Int): Int {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return 0
        return audioManager.getStreamVolume(streamType)
    }

    /**
     * A wired or a Bluetooth headset is connected.
     */
    fun isEarPhoneConnect(context: Context): Boolean {
        // The wired check runs first, and Bluetooth is queried only when no wired headset is
        // found.
        return isWiredHeadsetConnect(context) || isBluetoothHeadsetConnect()
    }

    fun isBluetoothHeadsetConnect(): Boolean {
        return try {
            val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
            // A disabled adapter counts as not connected, and only the HEADSET profile state is
            // read.
            adapter.isEnabled && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
        } catch (e: Exception) {
            // No Bluetooth permission: treated as not connected.
            false
        }
    }

    @Suppress("DEPRECATION")
    fun isWiredHeadsetConnect(context: Context): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
        // From API 23 the output devices are enumerated; older versions use the deprecated
        // isWiredHeadsetOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (device in audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                when (device.type) {
                    AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                    AudioDeviceInfo.TYPE_USB_HEADSET -> return true
                }
            }
            return false
        }
        return audioManager.isWiredHeadsetOn
    }

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A null active network or null capabilities means no network.
                val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
                // NET_CAPABILITY_INTERNET means the network offers internet access, not that the
                // access was validated.
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } else {
                manager.activeNetworkInfo?.isConnected == true
            }
        } catch (e: Exception) {
            false
        }
    }
}
