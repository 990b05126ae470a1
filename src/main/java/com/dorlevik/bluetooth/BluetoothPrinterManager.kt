/*
 * Keeps one RFCOMM serial connection to a printer chosen by MAC address and writes raw bytes to
 * it. connect resolves the device, closes any old socket, then tries a secure and then an insecure
 * socket, each bounded by a timeout plus a watchdog that closes the socket. print writes on a
 * one-thread dispatcher under the same kind of watchdog, and a failed write goes through
 * handleDisconnect, which closes the socket and, unless the user disconnected, starts a reconnect
 * loop. The socket fields and three atomic flags are shared by connect, print and that loop, and
 * release is meant to be the last call.
 */
package com.dorlevik.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import com.dorlevik.transport.PrinterTransport
import com.dorlevik.transport.closeAfter
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Manages a single Bluetooth Classic (SPP) connection to a printer.
 *
 *  - Target device is selected by MAC address.
 *  - connect() is a single-flight operation (no parallel connects).
 *  - A dedicated single-threaded write dispatcher serializes all writes.
 *  - Lost connections trigger automatic reconnection with backoff.
 */
class BluetoothPrinterManager(private val context: Context) : PrinterTransport {

    companion object {
        private const val TAG = "BTPrinterManager"

        // Standard SPP UUID
        private val SPP_UUID: UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /**
         * Applies to each attempt separately, so a secure failure followed by an insecure try can
         * take about 20 s.
         */
        private const val CONNECT_TIMEOUT_MS = 10_000L
        private const val WRITE_TIMEOUT_MS = 5_000L
        /**
         * The wait before each reconnect try grows linearly: 3, 6, 9, 12 and 15 s across
         * MAX_RECONNECT_TRIES, 45 s in all.
         */
        private const val RECONNECT_DELAY_MS = 3_000L
        private const val MAX_RECONNECT_TRIES = 5
    }

    /**
     * Null when the system service or adapter is missing, which connect turns into "Bluetooth not
     * available".
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        manager?.adapter
    }

    /**
     * socket and outputStream are set together by attemptConnect and cleared together by
     * disconnectInternal, from the connect, print and reconnect paths.
     */
    private var socket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null
    /**
     * Kept after a connection is lost so the reconnect loop knows which device to reopen.
     */
    private var targetDevice: BluetoothDevice? = null

    private val isConnected = AtomicBoolean(false)
    /**
     * Claimed by both connect and the reconnect loop, so only one connection attempt runs at a
     * time.
     */
    private val isConnecting = AtomicBoolean(false)
    /**
     * True from connect until disconnect, release, or the reconnect loop gives up.
     */
    private val shouldReconnect = AtomicBoolean(false)

    // Single-threaded dispatcher: serializes all raw writes
    private val writeDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * SupervisorJob keeps a failing watchdog or reconnect child from cancelling its siblings; only
     * release cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var reconnectJob: Job? = null

    /** Listeners */
    var onConnected: ((deviceName: String) -> Unit)? = null
    /**
     * Callbacks run on IO threads, not on the main thread.
     */
    var onDisconnected: (() -> Unit)? = null
    var onLog: ((String) -> Unit)? = null

    override fun isConnected(): Boolean = isConnected.get()
    val deviceName: String? get() = targetDevice?.name
    val deviceMac: String? get() = targetDevice?.address
    /**
     * Uses the device name when one is present and falls back to the MAC otherwise.
     */
    override val targetDescription: String? get() = targetDevice?.name ?: targetDevice?.address

    /**
     * Connect to a specific device by MAC address. Single-flight.
     */
    suspend fun connect(macAddress: String): Result<String> = withContext(Dispatchers.IO) {
        // The check and the claim happen atomically, so a second caller fails at once instead of
        // waiting; the finally block releases the flag on every return path.
        if (isConnecting.getAndSet(true)) {
            return@withContext Result.failure(IOException("Connection already in progress"))
        }
        try {
            val adapter = bluetoothAdapter
                ?: return@withContext Result.failure(IOException("Bluetooth not available"))

            if (!adapter.isEnabled) {
                return@withContext Result.failure(IOException("Bluetooth is disabled"))
            }

            val device = try {
                adapter.getRemoteDevice(macAddress)
            } catch (e: IllegalArgumentException) {
                return@withContext Result.failure(IOException("Invalid MAC address: $macAddress"))
            }

            log("Connecting to ${device.name} (${macAddress})…")
            // Runs before shouldReconnect is set, so tearing down the old connection cannot start
            // a reconnect loop.
            disconnectInternal(triggerReconnect = false)

            targetDevice = device
            shouldReconnect.set(true)

            val result = attemptConnect(device)
            // On failure the result is returned as is and no reconnect is scheduled; that happens
            // only after a live connection is lost.
            if (result.isSuccess) {
                // A pending reconnect would open a second socket over this one.
                reconnectJob?.cancel()
                isConnected.set(true)
                onConnected?.invoke(device.name ?: macAddress)
                log("✓ Connected to ${device.name}")
            }
            result
        } catch (e: SecurityException) {
            log("✗ Falta permiso de Bluetooth (BLUETOOTH_CONNECT)")
            Result.failure(IOException("Falta permiso de Bluetooth"))
        } catch (e: Exception) {
            log("✗ Error de conexion: ${e.message}")
            Result.failure(IOException(e.message ?: "Error de conexion"))
        } finally {
            isConnecting.set(false)
        }
    }

    /** Disconnect on explicit user request (no auto-reconnect). */
    fun disconnect() {
        shouldReconnect.set(false)
        reconnectJob?.cancel()
        // Read before disconnectInternal clears the flag, so onDisconnected fires only if a
        // connection was actually open.
        val wasConnected = isConnected.get()
        disconnectInternal(triggerReconnect = false)
        if (wasConnected) onDisconnected?.invoke()
        log("Disconnected by user")
    }

    /** Send raw bytes. Serialized through the write dispatcher. */
    override suspend fun print(data: ByteArray): Result<Int> = withContext(writeDispatcher) {
        // The stream is read once, so a concurrent teardown that nulls the field makes the write
        // throw an IOException instead of a null dereference.
        val stream = outputStream
        if (stream == null || !isConnected.get()) {
            return@withContext Result.failure(IOException("Printer not connected"))
        }
        try {
            // When the timeout runs out, the watchdog's close makes the blocked write throw, and
            // the failure is handled below like a lost link.
            withTimeout(WRITE_TIMEOUT_MS) {
                // A blocked write does not see the timeout; closing the stream when it runs out ends it.
                val watchdog = scope.closeAfter(WRITE_TIMEOUT_MS, stream)
                stream.write(data)
                stream.flush()
                watchdog.cancel()
            }
            log("Printed ${data.size} bytes")
            Result.success(data.size)
        } catch (e: Exception) {
            // A cancelled caller is not a lost connection: the cancellation goes on up.
            ensureActive()
            log("Print error: ${e.message}")
            handleDisconnect()
            Result.failure(e)
        }
    }

    /** Release all resources. */
    fun release() {
        shouldReconnect.set(false)
        reconnectJob?.cancel()
        // Once the scope is cancelled, launch starts nothing more in it, so no reconnect can begin
        // after release.
        scope.cancel()
        disconnectInternal(triggerReconnect = false)
    }

    // ─── Internals ────────────────────────────────────────────────

    private suspend fun attemptConnect(device: BluetoothDevice): Result<String> {
        // Cancel discovery before connecting
        try { bluetoothAdapter?.cancelDiscovery() } catch (_: Exception) {}

        // Secure RFCOMM first, insecure fallback. A blocked connect() does not see the timeout, so a
        // watchdog closes the attempt's socket when it runs out, unless the connect succeeded.
        return try {
            // Any exception from the secure try, including its timeout, falls through to the
            // insecure try with a fresh socket.
            withTimeout(CONNECT_TIMEOUT_MS) {
                val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
                val watchdog = scope.closeAfter(CONNECT_TIMEOUT_MS, s)
                s.connect()
                socket = s
                outputStream = s.outputStream
                watchdog.cancel()
                // This name, or the MAC when the name is null, is the success value that connect
                // returns.
                Result.success(device.name ?: device.address)
            }
        } catch (e: Exception) {
            log("Secure connect failed, trying insecure… (${e.message})")
            try {
                withTimeout(CONNECT_TIMEOUT_MS) {
                    val s = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                    val watchdog = scope.closeAfter(CONNECT_TIMEOUT_MS, s)
                    s.connect()
                    socket = s
                    outputStream = s.outputStream
                    watchdog.cancel()
                    Result.success(device.name ?: device.address)
                }
            } catch (e2: Exception) {
                // Only the insecure attempt's message is reported; the secure failure is only
                // logged.
                Result.failure(IOException("Could not connect: ${e2.message}"))
            }
        }
    }

    private fun handleDisconnect() {
        // getAndSet lets only one of several failing writes tear down the link and notify
        // listeners; later ones see false and do nothing.
        if (isConnected.getAndSet(false)) {
            disconnectInternal(triggerReconnect = true)
            onDisconnected?.invoke()
            log("Connection lost")
        }
    }

    private fun disconnectInternal(triggerReconnect: Boolean) {
        // Cleared first so print rejects new writes while the stream is closing; the swallowed
        // close errors let the method be called repeatedly.
        isConnected.set(false)
        try { outputStream?.close() } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        outputStream = null
        socket = null

        // Both conditions are needed, because user-initiated teardown clears shouldReconnect
        // first.
        if (triggerReconnect && shouldReconnect.get()) {
            scheduleReconnect()
        }
    }

    private fun scheduleReconnect() {
        // Cancelling the old job keeps at most one reconnect loop running.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            var tries = 0
            while (shouldReconnect.get() && tries < MAX_RECONNECT_TRIES) {
                tries++
                val delayMs = RECONNECT_DELAY_MS * tries
                log("Reconnect attempt $tries/$MAX_RECONNECT_TRIES in ${delayMs / 1000}s…")
                delay(delayMs)
                // With no target device there is nothing to reopen, so the loop stops.
                val device = targetDevice ?: break
                // A connect already in progress skips this try, but the skip still counts toward
                // the limit.
                if (isConnecting.getAndSet(true)) continue
                val result = try {
                    attemptConnect(device)
                } finally {
                    isConnecting.set(false)
                }
                if (result.isSuccess) {
                    isConnected.set(true)
                    onConnected?.invoke(device.name ?: device.address)
                    log("✓ Reconnected to ${device.name}")
                    return@launch
                }
            }
            // Reached only when all tries failed or were skipped; a success returned earlier, and
            // a break leaves shouldReconnect unchanged.
            if (tries >= MAX_RECONNECT_TRIES) {
                log("✗ Reconnect failed after $MAX_RECONNECT_TRIES attempts")
                shouldReconnect.set(false)
            }
        }
    }

    /**
     * onLog runs on whichever thread logged, usually an IO thread.
     */
    private fun log(message: String) {
        Log.d(TAG, message)
        onLog?.invoke(message)
    }
}
