/*
 * Keeps two values in one private preferences file, reached by key. Writes use apply, so a read
 * made right after a save already sees the new value while the disk write happens later.
 */
package com.dorlevik.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Settings the screen keeps between runs: the last printer MAC and whether the Bluetooth
 * permission was already asked for.
 */
object SharedPrefsHelper {

    private const val PREFS_NAME = "print_server_prefs"
    private const val KEY_LAST_MAC = "last_mac"
    private const val KEY_BT_PERMISSION_ASKED = "bt_permission_asked"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Null when no MAC was ever saved, or after clearLastMac.
     */
    fun getLastMac(context: Context): String? = prefs(context).getString(KEY_LAST_MAC, null)

    fun saveLastMac(context: Context, mac: String) =
        prefs(context).edit().putString(KEY_LAST_MAC, mac).apply()

    fun clearLastMac(context: Context) = prefs(context).edit().remove(KEY_LAST_MAC).apply()

    /**
     * False until setBtPermissionAsked runs; nothing here sets it back to false.
     */
    fun wasBtPermissionAsked(context: Context): Boolean =
        prefs(context).getBoolean(KEY_BT_PERMISSION_ASKED, false)

    fun setBtPermissionAsked(context: Context) =
        prefs(context).edit().putBoolean(KEY_BT_PERMISSION_ASKED, true).apply()
}
