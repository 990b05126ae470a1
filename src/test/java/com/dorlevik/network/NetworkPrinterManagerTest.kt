/*
 * Checks that a print to a network printer that accepts the connection but never reads ends in
 * failure instead of hanging. The 32 MiB payload (32 shl 20) is far more than the socket buffers
 * hold, so the write blocks, and the 30 s get bounds how long the test waits.
 */
package com.dorlevik.network

import com.dorlevik.host.AndroidHost
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkPrinterManagerTest {

    @Test fun printToAPrinterThatStopsReadingFailsInTime() {
        val host = AndroidHost(ByteArrayOutputStream())
        host.enableNetwork()
        val manager = NetworkPrinterManager(host.app)
        // Connections wait in the backlog and are never accepted: nothing is ever read.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { printer ->
            assertTrue(runBlocking { manager.connect("127.0.0.1", printer.localPort) }.isSuccess)
            val print = CompletableFuture.supplyAsync { runBlocking { manager.print(ByteArray(32 shl 20)) } }
            // If the print is still blocked after 30 s, get throws TimeoutException and the test
            // fails.
            assertTrue(print.get(30, TimeUnit.SECONDS).isFailure)
        }
        manager.release()
    }
}
