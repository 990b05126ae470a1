package com.dorlevik.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.dorlevik.transport.PrinterTransport
import com.dorlevik.transport.closeAfter
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Manager de impresoras de red (TCP/IP, puerto 9100).
 *
 * Es stateless por operación: cada impresión abre un socket, escribe y
 * cierra, lo que tolera caídas de WiFi sin necesidad de una máquina de
 * estados de conexión.
 *
 * Posee un scope propio para los reintentos de reconexión.
 * Implementa [PrinterTransport] para usarse como impresora de red.
 */
class NetworkPrinterManager(private val context: Context) : PrinterTransport {

    companion object {
        private const val TAG = "NetworkPrinterManager"
        const val DEFAULT_PORT = 9100

        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val WRITE_TIMEOUT_MS = 5_000
        private const val MAX_RECONNECT_TRIES = 5
        private const val RECONNECT_DELAY_MS = 3_000L
    }

    var onConnected: ((String) -> Unit)? = null // address description ("host:port")
    var onDisconnected: (() -> Unit)? = null
    var onLog: ((String) -> Unit)? = null

    /**
     * This reflects whether a target is registered, not an open socket, because each print opens
     * and closes its own.
     */
    override fun isConnected(): Boolean = isConfigured.get()

    val target: String?
        get() = targetIp?.let { "$it:$targetPort" }

    // Devuelve el host real ("ip:puerto") para mostrarlo en la UI.
    override val targetDescription: String?
        get() = target

    @Volatile
    private var targetIp: String? = null

    @Volatile
    private var targetPort: Int = DEFAULT_PORT

    // Un único hilo: las escrituras TCP se serializan.
    private val writeDispatcher = Dispatchers.IO.limitedParallelism(1)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val isConfigured = AtomicBoolean(false)
    private val reconnecting = AtomicBoolean(false)
    private var reconnectJob: Job? = null

    /**
     * Prueba una conexión de verificación (sin cachear estado permanente,
     * excepto por el registro del target si tiene éxito).
     */
    suspend fun connect(ip: String, puerto: Int): Result<String> =
        withContext(Dispatchers.IO) {
            // A zero or negative port falls back to 9100.
            val port = if (puerto > 0) puerto else DEFAULT_PORT

            if (!hasNetworkConnectivity()) {
                log("✗ Sin conectividad de red en el dispositivo")
                return@withContext Result.failure(IOException("Sin conectividad de red"))
            }

            log("Probando conexion a $ip:$port…")
            val result = probeConnect(ip, port)
            if (result.isSuccess) {
                targetIp = ip
                targetPort = port
                isConfigured.set(true)
                // A newly verified target makes any pending retry obsolete.
                reconnectJob?.cancel()
                val target = "$ip:$port"
                onConnected?.invoke(target)
                log("✓ Impresora de red configurada: $target")
                Result.success(target)
            } else {
                val msg = result.exceptionOrNull()?.message
                log("✗ No se pudo conectar a $ip:$port — $msg")
                Result.failure(result.exceptionOrNull() ?: IOException("No se pudo conectar a $ip:$port"))
            }
        }

    fun disconnect() {
        reconnectJob?.cancel()
        val wasConfigured = isConfigured.getAndSet(false)
        targetIp = null
        // Solo notificar onDisconnected si había un target configurado.
        if (wasConfigured) onDisconnected?.invoke()
        log("Impresora de red desconectada")
    }

    override suspend fun print(data: ByteArray): Result<Int> = withContext(writeDispatcher) {
        val ip = targetIp
        // Requires both a stored IP and the flag, since disconnect() and release() clear them
        // separately.
        if (ip == null || !isConfigured.get()) {
            return@withContext Result.failure(IOException("Printer not connected"))
        }
        val port = targetPort
        try {
            // Timeout total por impresión: protege la cadena de jobs de un host
            // que se queda colgado sin responder. Una escritura bloqueada no se entera del
            // timeout, así que al vencer el plazo se cierra el socket, y eso la corta.
            val plazoMs = (WRITE_TIMEOUT_MS * 3).toLong()
            withTimeout(plazoMs) {
                Socket().use { socket ->
                    val vigia = scope.closeAfter(plazoMs, socket)
                    socket.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
                    socket.soTimeout = WRITE_TIMEOUT_MS
                    socket.getOutputStream().apply {
                        write(data)
                        flush()
                    }
                    vigia.cancel()
                }
            }
            log("Printed ${data.size} bytes to $ip:$port")
            Result.success(data.size)
        } catch (e: Exception) {
            // A cancelled caller is not a printer failure: the cancellation goes on up.
            ensureActive()
            log("Print error: ${e.message}")
            // Any error, including the timeout, counts as a disconnection and starts the probe
            // cycle, but the target stays registered.
            handlePrintFailure()
            Result.failure(e)
        }
    }

    fun release() {
        reconnectJob?.cancel()
        // After this the scope cannot launch new jobs, so this instance should not be reused.
        scope.cancel()
        targetIp = null
        isConfigured.set(false)
    }

    private fun probeConnect(ip: String, port: Int): Result<String> {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
            }
            Result.success("$ip:$port")
        } catch (e: Exception) {
            // Any exception is normalized to IOException and keeps its message when there is one.
            Result.failure(IOException(e.message ?: "Connection failed"))
        }
    }

    private fun handlePrintFailure() {
        onDisconnected?.invoke()
        scheduleReconnectProbe()
    }

    private fun scheduleReconnectProbe() {
        // Only one retry loop at a time. If a loop is already running, later failures do not start
        // another, and the finally block frees the flag even if the job is cancelled.
        if (!reconnecting.compareAndSet(false, true)) return
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            try {
                // The target is read when the job starts. If disconnect() cleared it earlier,
                // there is nothing to probe.
                val ip = targetIp ?: return@launch
                val port = targetPort
                for (tentativa in 1..MAX_RECONNECT_TRIES) {
                    if (!isActive) break
                    // The wait grows linearly: 3, 6, 9, 12 and 15 s, about 45 s in total before
                    // giving up.
                    val delayMs = RECONNECT_DELAY_MS * tentativa
                    log("Reintentando conexion a $ip:$port ($tentativa/$MAX_RECONNECT_TRIES) en ${delayMs / 1000}s…")
                    delay(delayMs)
                    val result = probeConnect(ip, port)
                    if (result.isSuccess) {
                        // This only notifies. isConfigured stayed true throughout, so print() kept
                        // using the same target and will keep doing so.
                        onConnected?.invoke("$ip:$port")
                        log("✓ Impresora de red disponible de nuevo: $ip:$port")
                        return@launch
                    }
                }
                log("✗ Impresora de red sigue sin responder tras $MAX_RECONNECT_TRIES intentos")
            } finally {
                reconnecting.set(false)
            }
        }
    }

    private fun hasNetworkConnectivity(): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return true
            val active = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(active) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Exception) {
            // Ante cualquier error al consultar (ej. SecurityException), no
            // bloquear: dejar que el intento real de socket decida.
            true
        }
    }

    private fun log(message: String) {
        Log.d(TAG, message)
        onLog?.invoke(message)
    }
}
