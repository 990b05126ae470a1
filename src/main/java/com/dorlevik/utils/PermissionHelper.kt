/*
 * Works out which Bluetooth runtime permissions are still missing and asks for them with one fixed
 * request code. missingPermissions is the base of every other check, so before API 31 its list is
 * empty, hasBluetoothPermissions is true and the request asks for nothing. isPermanentlyDenied and
 * allGranted are meant for reading the outcome that comes back with that code.
 */
package com.dorlevik.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Bluetooth runtime permissions. From Android 12 (API 31) connecting to a paired device needs
 * BLUETOOTH_CONNECT; before that the install-time BLUETOOTH permissions are enough.
 */
object PermissionHelper {

    /**
     * The code the tests see passed to requestPermissions and hand back to
     * onRequestPermissionsResult.
     */
    const val REQUEST_BLUETOOTH = 1001

    private fun requiredPermissions(): List<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) listOf(Manifest.permission.BLUETOOTH_CONNECT)
        else emptyList()

    fun missingPermissions(context: Context): List<String> = requiredPermissions().filter {
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }

    fun hasBluetoothPermissions(context: Context): Boolean = missingPermissions(context).isEmpty()

    /**
     * Only the missing permissions are asked for; with none missing the array is empty.
     */
    fun requestBluetoothPermissions(activity: Activity) =
        ActivityCompat.requestPermissions(activity, missingPermissions(activity).toTypedArray(), REQUEST_BLUETOOTH)

    /**
     * After a refusal the system stops offering a rationale once the user chose "don't ask again",
     * so no rationale means the dialog will not show any more.
     */
    fun isPermanentlyDenied(activity: Activity, permission: String): Boolean =
        !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    /**
     * An empty array counts as not granted, even though all() alone would be true for it.
     */
    fun allGranted(grantResults: IntArray): Boolean =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
}
