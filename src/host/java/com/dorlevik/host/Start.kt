/*
 * Runs the app under Robolectric as a long-lived process: it pairs a printer, enables the network
 * and launches, then keeps the main looper turning while it prints each new service log line.
 * Without -Dseconds the run only ends when the process is stopped; otherwise shutdown runs at the
 * deadline and use closes the output file.
 */
package com.dorlevik.host

import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: Android would launch MainActivity; here Robolectric is the host, so this runs the app
 * under it and serves http://127.0.0.1:8080 until Ctrl-C, or for -Dseconds=N. It is not part of
 * the test run:
 *   mvn -q test -Dtest=Start [-Dseconds=N] [-Dbt.out=FILE]
 * The paired stand-in Bluetooth printer is 00:11:22:33:44:55; its bytes go to -Dbt.out
 * (target/bt-printer.out by default). The app's log is shown as it grows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        val out = File(System.getProperty("bt.out", "target/bt-printer.out")).absoluteFile
        // Opened in append mode, so bytes from earlier runs stay in the file.
        FileOutputStream(out, true).use { file ->
            val host = AndroidHost(file)
            host.pairPrinter("00:11:22:33:44:55", "Stand-in printer")
            host.enableNetwork()
            host.launch()
            println("App running: http://127.0.0.1:8080/test — Bluetooth printer bytes go to $out")
            val seconds = System.getProperty("seconds")?.toLongOrNull()
            var shown: String? = null
            // Half of Long.MAX_VALUE so that idleUntil adding the current time cannot overflow; a
            // given number of seconds is turned into milliseconds.
            host.idleUntil(if (seconds == null) Long.MAX_VALUE / 2 else seconds * 1000) {
                val logs = host.service.get().getLogs()
                // lastIndexOf(shown) + 1 skips lines already printed; with shown null or no longer
                // found it is -1 + 1 = 0, so the whole log prints.
                logs.drop(logs.lastIndexOf(shown) + 1).forEach(::println)
                shown = logs.lastOrNull()
                // Always false, so the loop only ends at the deadline.
                false
            }
            host.shutdown()
        }
    }
}
