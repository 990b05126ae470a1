package com.dorlevik

import android.app.Activity
import android.view.ViewGroup
import com.dorlevik.databinding.ActivityMainBinding
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL

/** The paired stand-in printer the tests connect to. */
const val PRINTER_MAC = "AA:BB:CC:11:22:33"
const val PRINTER_NAME = "Stand-in printer"

/** Bytes written as numbers, text as its ISO-8859-1 bytes. */
fun bytes(vararg parts: Any): ByteArray = parts.flatMap {
    // Any part that is neither a String nor an Int throws ClassCastException; an Int keeps only
    // its low byte, so 0x1FF gives 0xFF.
    if (it is String) it.toByteArray(Charsets.ISO_8859_1).toList() else listOf((it as Int).toByte())
}.toByteArray()

/** One request to the app's HTTP server; the answer's code and body. */
fun http(method: String, path: String, body: String? = null): Pair<Int, String> {
    val c = URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection
    c.requestMethod = method
    c.readTimeout = 30_000
    if (body != null) {
        c.doOutput = true
        c.setRequestProperty("Content-Type", "text/plain")
        c.outputStream.use { it.write(body.toByteArray(Charsets.ISO_8859_1)) }
    }
    // HttpURLConnection throws from inputStream for codes 400 and up, so an error answer's body is
    // read from errorStream.
    val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
    return c.responseCode to stream.bufferedReader().readText()
}

/** The screen's views, as the activity bound them. */
fun Activity.views(): ActivityMainBinding =
    ActivityMainBinding.bind(findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))

/** A network printer on 127.0.0.1: keeps every byte it is sent. */
class Listener(port: Int = 0) : AutoCloseable {
    // Port 0 lets the system pick a free port; only the loopback address is bound.
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val received = ByteArrayOutputStream()
    val port: Int get() = server.localPort

    init {
        Thread {
            while (!server.isClosed) {
                // Each connection is read until the sender closes it, and only then are its bytes
                // appended. Closing the server makes accept throw, which ends the thread.
                val bytes = try { server.accept().use { it.getInputStream().readBytes() } } catch (_: Exception) { break }
                synchronized(received) { received.write(bytes) }
            }
        }.apply { isDaemon = true }.start()
    }

    // A copy taken under the same lock as the writes.
    fun bytes(): ByteArray = synchronized(received) { received.toByteArray() }

    override fun close() = server.close()
}
