/*
 * Gives each install a stable device identity kept in private preferences: the first call stores
 * ANDROID_ID or a random UUID, and later calls return the stored value, so the machine name built
 * from it stays the same.
 */
package com.ixvevel.ceryvpn

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.util.UUID

object DevicePrefs {
    private const val PREFS = "CeryVpnPrefs"
    private const val KEY_DEVICE_ID = "device_id"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getHardwareId(context: Context): String {
        val prefs = prefs(context)
        var id = prefs.getString(KEY_DEVICE_ID, null)
        if (id.isNullOrEmpty()) {
            id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // Fall back to a random id when ANDROID_ID is missing or the known shared value
            if (id.isNullOrEmpty() || id == "9774d56d682e549c") {
                id = UUID.randomUUID().toString()
            }
            prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        return id ?: "unknown"
    }

    fun getMachineName(context: Context): String {
        // Characters other than letters, digits, underscore and dash become underscores and the
        // result is cut to 24 characters, e.g. "Pixel 7a" gives "Pixel_7a".
        val model = Build.MODEL.trim().replace(Regex("[^a-zA-Z0-9_-]"), "_").take(24)
        val prefix = if (model.isEmpty()) "appareil" else model
        return "${prefix}_${getHardwareId(context)}"
    }

    fun getPseudo(context: Context): String = "ceryvpn"
}
