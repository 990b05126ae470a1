package com.dorlevik.transport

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
