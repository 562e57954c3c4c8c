/*
 * Picks the freshest last known location from the GPS, network and passive providers, after a
 * location permission check. It only reads cached fixes and does not ask for a new one.
 */
package com.evletix.life.tpsl_sdk.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat

object LocationUtils {
    /**
     * The newest last known fix of the GPS, network or passive provider; null without a location
     * permission, an enabled provider or a fix.
     */
    @SuppressLint("MissingPermission")
    fun getLocation(context: Context): Location? {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        var best: Location? = null
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)) {
            try {
                // GPS needs the fine permission, so with only coarse permission it is skipped, and
                // the network or passive provider can still answer.
                if (provider == LocationManager.GPS_PROVIDER && !fine) continue
                if (!manager.isProviderEnabled(provider)) continue
                val location = manager.getLastKnownLocation(provider) ?: continue
                // Location.time is the fix time in milliseconds, so the later fix wins; e.g. a
                // network fix at 2000 replaces a GPS fix at 1500.
                if (best == null || location.time > best.time) best = location
            } catch (e: Exception) {
                // A provider that throws is skipped, and the remaining providers are still tried.
                e.printStackTrace()
            }
        }
        return best
    }
}
