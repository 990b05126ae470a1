/*
 * Defines what the print server needs from either kind of printer link, plus a helper that puts a
 * time bound on blocking socket calls by closing the socket.
 */
package com.dorlevik.transport

import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A printer the print server can send ESC/POS bytes to: Bluetooth (SPP) or network (TCP 9100).
 */
interface PrinterTransport {
    fun isConnected(): Boolean

    /** What the UI and /status show for the printer: its name, MAC or "host:port". */
    val targetDescription: String?

    /** Writes the bytes and returns how many were sent. */
    suspend fun print(data: ByteArray): Result<Int>
}

/**
 * A blocking socket call does not see withTimeout: this closes [closeable] once [timeoutMs] have
 * passed, which ends such a call. Cancel the returned job when the call is done in time.
 */
internal fun CoroutineScope.closeAfter(timeoutMs: Long, closeable: Closeable): Job =
    launch { delay(timeoutMs); try { closeable.close() } catch (_: Exception) {} }
