/*
 * Drives MainActivity by clicking its views and checks what it shows, saves and asks for. Each
 * test sets up the host state it needs, such as a paired printer, a network, a saved MAC or a
 * denied permission, before it launches, and tearDown shuts the host down. Results of background
 * work are waited for with idleUntil. Permission results are handed to the activity by hand,
 * because nothing answers the request dialog here.
 */
package com.dorlevik.ui

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.dorlevik.Listener
import com.dorlevik.PRINTER_MAC
import com.dorlevik.PRINTER_NAME
import com.dorlevik.host.AndroidHost
import com.dorlevik.http
import com.dorlevik.utils.SharedPrefsHelper
import com.dorlevik.views
import java.io.ByteArrayOutputStream
import java.net.ConnectException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val host = AndroidHost(ByteArrayOutputStream())

    @After fun tearDown() = host.shutdown()

    /**
     * The dialog shown most recently; the cast fails if it is not an AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test fun launchShowsServerPrintersLogAndSavedMac() {
        // Saved before launch, so the launched screen fills the MAC field from it.
        SharedPrefsHelper.saveLastMac(host.app, PRINTER_MAC)
        val v = host.launch().views()
        assertEquals("🟢 Server Running — http://127.0.0.1:8080", v.tvServerStatus.text.toString())
        assertEquals("🔌 Printer Not Connected", v.tvPrinterStatus.text.toString())
        assertEquals("🔌 Sin impresora de red configurada", v.tvNetworkStatus.text.toString())
        assertTrue(v.tvLog.text.contains("HTTP server started on 127.0.0.1:8080"))
        assertEquals(PRINTER_MAC, v.etMacAddress.text.toString())
        assertEquals(200, http("GET", "/health").first)
    }

    @Test fun stopAndStartServerFromButtonsAndNotification() {
        val v = host.launch().views()
        v.btnStopServer.performClick()
        assertEquals("🔴 Server Stopped", v.tvServerStatus.text.toString())
        // A stopped server refuses the connection, so http throws instead of returning a code.
        assertThrows(ConnectException::class.java) { http("GET", "/health") }
        v.btnStartServer.performClick()
        assertEquals("🟢 Server Running — http://127.0.0.1:8080", v.tvServerStatus.text.toString())
        assertEquals(200, http("GET", "/health").first)

        val notification = shadowOf(host.service.get()).lastForegroundNotification
        // The notification's first action carries the intent that stops the server.
        val stop = shadowOf(notification.actions[0].actionIntent).savedIntent
        // Handed to onStartCommand as Android would deliver it, with startId 2 after the launch's
        // 1.
        host.service.get().onStartCommand(stop, 0, 2)
        assertFalse(host.service.get().isServerRunning)
        assertThrows(ConnectException::class.java) { http("GET", "/health") }
    }

    @Test fun connectByTypedMacThenDisconnect() {
        host.pairPrinter(PRINTER_MAC, PRINTER_NAME)
        val activity = host.launch()
        val v = activity.views()
        // The final G is not a hex digit, so the MAC is refused with a toast and nothing is saved.
        v.etMacAddress.setText("AA:BB:CC:11:22:3G")
        v.btnConnectPrinter.performClick()
        assertEquals("Ingresá una MAC válida (AA:BB:CC:DD:EE:FF)", ShadowToast.getTextOfLatestToast())
        assertNull(SharedPrefsHelper.getLastMac(activity))

        // Lower case is accepted, and the MAC is saved in upper case.
        v.etMacAddress.setText(PRINTER_MAC.lowercase())
        v.btnConnectPrinter.performClick()
        assertTrue(host.idleUntil { v.tvPrinterStatus.text.toString() == "🖨️ Connected: $PRINTER_NAME" })
        assertEquals(PRINTER_MAC, SharedPrefsHelper.getLastMac(activity))

        // Disconnecting clears the saved MAC as well as the connection.
        v.btnDisconnectPrinter.performClick()
        host.idle()
        assertNull(SharedPrefsHelper.getLastMac(activity))
        assertFalse(host.service.get().isPrinterConnected)
        assertEquals("🔌 Printer Not Connected", v.tvPrinterStatus.text.toString())
    }

    @Test fun pickPairedPrinterFromTheList() {
        host.pairPrinter(PRINTER_MAC, PRINTER_NAME)
        val v = host.launch().views()
        v.btnScanDevices.performClick()
        // Picking the first row fills the MAC field and connects without a press of Connect.
        latestDialog().listView.performItemClick(null, 0, 0)
        assertEquals(PRINTER_MAC, v.etMacAddress.text.toString())
        assertTrue(host.idleUntil { host.service.get().isPrinterConnected })
        assertEquals("🖨️ Connected: $PRINTER_NAME", v.tvPrinterStatus.text.toString())
    }

    @Test fun bluetoothPermissionFlow() {
        host.pairPrinter(PRINTER_MAC, PRINTER_NAME)
        // Denied after the grant in pairPrinter, so the app launches without BLUETOOTH_CONNECT.
        shadowOf(host.app).denyPermissions(BLUETOOTH_CONNECT)
        val activity = host.launch()
        activity.views().btnScanDevices.performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        // 1001 is PermissionHelper.REQUEST_BLUETOOTH.
        assertEquals(1001, asked.requestCode)
        assertArrayEquals(arrayOf(BLUETOOTH_CONNECT), asked.requestedPermissions)

        // Denied, and the system may still ask again.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(BLUETOOTH_CONNECT, true)
        // While a rationale is still offered, a denial only shows a toast.
        activity.onRequestPermissionsResult(1001, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertEquals("Sin permiso de Bluetooth no puedo conectar la impresora", ShadowToast.getTextOfLatestToast())

        // Denied for good: the settings dialog, also on the next tap.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(BLUETOOTH_CONNECT, false)
        // With no rationale offered, a denial counts as permanent and a dialog offering the app
        // settings appears instead.
        activity.onRequestPermissionsResult(1001, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        // Cleared so that nextStartedActivity below is the one started by the dialog's button.
        shadowOf(activity).clearNextStartedActivities()
        latestDialog().getButton(BUTTON_POSITIVE).performClick()
        host.idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Reset so the next latestDialog can only be the one this tap shows: the settings dialog
        // again, not a new request.
        ShadowDialog.reset()
        activity.views().btnScanDevices.performClick()
        assertEquals("Abrir Ajustes", latestDialog().getButton(BUTTON_POSITIVE).text.toString())

        shadowOf(host.app).grantPermissions(BLUETOOTH_CONNECT)
        // Once granted, the result opens the paired-device list, which holds the one printer.
        activity.onRequestPermissionsResult(1001, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        assertEquals(1, latestDialog().listView.adapter.count)
    }

    @Test fun connectNetworkPrinterByIpAndPort() {
        host.enableNetwork()
        val v = host.launch().views()
        // 256 is out of range for a part of an IPv4 address, so the IP is refused.
        v.etNetworkIp.setText("127.0.0.256")
        v.btnConnectNetwork.performClick()
        assertEquals("Ingresá una IP válida (ej: 192.168.1.50)", ShadowToast.getTextOfLatestToast())

        // The test types no port and the status shows 9100, so a Listener on 9100 is there to take
        // the connect.
        Listener(9100).use {
            v.etNetworkIp.setText("127.0.0.1")
            v.btnConnectNetwork.performClick()
            assertTrue(host.idleUntil { v.tvNetworkStatus.text.toString() == "🖨️ Configurado: 127.0.0.1:9100" })
        }
        Listener().use { printer ->
            v.etNetworkPort.setText(printer.port.toString())
            v.btnConnectNetwork.performClick()
            assertTrue(host.idleUntil { v.tvNetworkStatus.text.toString() == "🖨️ Configurado: 127.0.0.1:${printer.port}" })
        }
        v.btnDisconnectNetwork.performClick()
        host.idle()
        assertFalse(host.service.get().isNetworkPrinterConnected)
        assertEquals("🔌 Sin impresora de red configurada", v.tvNetworkStatus.text.toString())
    }

    @Test fun logFollowsTheServiceAndClears() {
        val v = host.launch().views()
        // A request even to an unknown path is logged, and the screen shows the line once the
        // service has it.
        http("GET", "/nothing-here")
        assertTrue(host.idleUntil { v.tvLog.text.contains("→ GET /nothing-here") })
        v.btnClearLog.performClick()
        // Clearing empties the screen's log view.
        assertEquals("", v.tvLog.text.toString())
    }
}
