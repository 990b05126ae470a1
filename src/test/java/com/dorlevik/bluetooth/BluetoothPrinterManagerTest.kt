/*
 * Checks that a manual connect made while a reconnect is pending stops that reconnect. The
 * Bluetooth state is built by hand rather than through pairPrinter, so no drain thread runs and
 * the test closes the socket's sink directly.
 */
package com.dorlevik.bluetooth

import android.Manifest
import com.dorlevik.PRINTER_MAC
import com.dorlevik.bytes
import com.dorlevik.host.AndroidHost
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterManagerTest {

    @Test fun aManualConnectEndsThePendingReconnect() {
        val host = AndroidHost(ByteArrayOutputStream())
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(host.adapter).setEnabled(true)
        // Robolectric gives every connect the same socket until reset, so this is the socket the
        // manager's first connect will get.
        val first = host.adapter.getRemoteDevice(PRINTER_MAC)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val manager = BluetoothPrinterManager(host.app)
        val connects = AtomicInteger()
        manager.onConnected = { connects.incrementAndGet() }
        runBlocking {
            assertTrue(manager.connect(PRINTER_MAC).isSuccess)
            // The printer is lost: the next write fails and a reconnect is scheduled in 3 s.
            shadowOf(first).outputStreamSink.close()
            // Reset so the manual connect below gets a fresh socket instead of the closed one.
            ShadowBluetoothDevice.reset()
            assertTrue(manager.print(bytes("hola")).isFailure)
            assertTrue(manager.connect(PRINTER_MAC).isSuccess)
        }
        // Waits past the 3 s the reconnect would take, with margin.
        Thread.sleep(4_500)
        // One count per connect made here; a third would mean the pending reconnect still ran.
        assertEquals(2, connects.get())
        manager.release()
    }
}
