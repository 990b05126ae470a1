/*
 * Runs as a lifecycle-aware service that wires a Bluetooth printer manager and a network printer
 * manager into a PrintServer, and puts itself in the foreground while that server runs. onCreate
 * builds both managers and installs their callbacks, which log, point the server's activeTransport
 * at whichever manager last reported a connection, notify the UI and refresh the notification.
 * Start and stop arrive either as intent actions through onStartCommand or as direct calls from a
 * bound client through LocalBinder. isServerRunning guards both paths, so repeated calls do
 * nothing. Every message goes through log, which keeps a bounded history and pushes a snapshot to
 * onLogUpdated.
 */
package com.dorlevik.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.dorlevik.bluetooth.BluetoothPrinterManager
import com.dorlevik.network.NetworkPrinterManager
import com.dorlevik.server.PrintServer
import com.dorlevik.ui.MainActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the Print Server and Bluetooth connection
 * alive while the app is in the background.
 */
class PrinterService : LifecycleService() {

    /**
     * NOTIFICATION_ID is shared by startForeground and updateNotification, so each update replaces
     * the one foreground notification instead of posting another.
     */
    companion object {
        private const val TAG = "PrinterService"
        private const val CHANNEL_ID = "print_server_channel"
        private const val CHANNEL_NAME = "Print Server"
        private const val NOTIFICATION_ID = 1001

        const val ACTION_START = "com.dorlevik.START"
        const val ACTION_STOP = "com.dorlevik.STOP"

        const val MAX_LOG_LINES = 200
    }

    /**
     * A bound client in the same process gets the service instance from here, then calls its
     * public controls and assigns the UI callbacks.
     */
    inner class LocalBinder : Binder() {
        fun getService(): PrinterService = this@PrinterService
    }

    private val binder = LocalBinder()

    private lateinit var bluetoothManager: BluetoothPrinterManager
    private lateinit var networkManager: NetworkPrinterManager
    private lateinit var printServer: PrintServer

    // Log ring-buffer shared with the UI
    private val logBuffer = ArrayDeque<String>(MAX_LOG_LINES)

    /**
     * Only startPrintServer and stopPrintServer change this flag, and it is set only after
     * printServer.start returns without throwing.
     */
    var isServerRunning: Boolean = false
        private set

    // UI-facing callbacks
    var onStatusChanged: ((Boolean, String?) -> Unit)? = null
    var onLogUpdated: ((List<String>) -> Unit)? = null
    var onNetworkStatusChanged: ((Boolean, String?) -> Unit)? = null

    override fun onBind(intent: Intent): IBinder {
        // LifecycleService uses onBind to dispatch its lifecycle events, so the super call is kept
        // even though its result is ignored.
        super.onBind(intent)
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        bluetoothManager = BluetoothPrinterManager(applicationContext).apply {
            // The last manager to report a connection wins: if Bluetooth connects and then the
            // network printer connects, activeTransport ends up as networkManager. Neither
            // disconnect callback resets it.
            onConnected = { name ->
                log("✓ Printer connected: $name")
                printServer.activeTransport = bluetoothManager
                onStatusChanged?.invoke(true, name)
                updateNotification("Connected to $name")
            }
            onDisconnected = {
                log("✗ Printer disconnected")
                onStatusChanged?.invoke(false, null)
                updateNotification("Printer disconnected")
            }
            onLog = { msg -> log(msg) }
        }
        networkManager = NetworkPrinterManager(applicationContext).apply {
            onConnected = { target ->
                log("✓ Network printer configured: $target")
                printServer.activeTransport = networkManager
                onNetworkStatusChanged?.invoke(true, target)
                updateNotification("Connected to $target (red)")
            }
            onDisconnected = {
                log("✗ Network printer disconnected")
                onNetworkStatusChanged?.invoke(false, null)
                updateNotification("Network printer disconnected")
            }
            onLog = { msg -> log(msg) }
        }
        // The server receives both managers plus connect callbacks, so it can start a Bluetooth
        // connection by MAC or a network connection by ip and port without holding a reference to
        // this service.
        printServer = PrintServer(bluetoothManager, networkManager) { msg -> log(msg) }
        printServer.setConnectCallback { mac -> bluetoothManager.connect(mac) }
        printServer.setConnectNetworkCallback { ip, port -> networkManager.connect(ip, port) }
        createNotificationChannel()
        log("Service created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // After a sticky restart the intent can be null, so neither branch runs and the server
        // stays stopped until an explicit start.
        when (intent?.action) {
            ACTION_STOP -> stopPrintServer()
            ACTION_START -> startPrintServer()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // The server is stopped before the managers it writes through are released.
        stopPrintServer()
        bluetoothManager.release()
        networkManager.release()
        super.onDestroy()
        log("Service destroyed")
    }

    // ── Public controls ────────────────────────────────────────────────────

    fun startPrintServer() {
        if (isServerRunning) return
        try {
            printServer.start()
            isServerRunning = true
            // If start throws, the flag stays false and the service never enters the foreground.
            // The port in these messages is fixed text.
            startForeground(NOTIFICATION_ID, buildNotification("Server running on port 8080"))
            log("HTTP server started on 127.0.0.1:8080")
            // Only the Bluetooth state is reported here; network state goes through
            // onNetworkStatusChanged.
            onStatusChanged?.invoke(bluetoothManager.isConnected(), bluetoothManager.deviceName)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start server", e)
            log("✗ Failed to start server: ${e.message}")
        }
    }

    fun stopPrintServer() {
        if (!isServerRunning) return
        printServer.stop()
        isServerRunning = false
        // STOP_FOREGROUND_REMOVE also removes the notification, which is why updateNotification
        // checks isServerRunning.
        stopForeground(STOP_FOREGROUND_REMOVE)
        log("HTTP server stopped")
        onStatusChanged?.invoke(false, null)
    }

    fun connectPrinter(macAddress: String) {
        // The connect runs in a coroutine on lifecycleScope, which is cancelled when the service
        // is destroyed.
        lifecycleScope.launch {
            log("Connecting to $macAddress…")
            bluetoothManager.connect(macAddress)
        }
    }

    fun disconnectPrinter() = bluetoothManager.disconnect()

    val isPrinterConnected: Boolean get() = bluetoothManager.isConnected()
    val printerName: String? get() = bluetoothManager.deviceName
    /**
     * Returns a copy, so callers cannot change the buffer.
     */
    fun getLogs(): List<String> = logBuffer.toList()

    fun connectNetworkPrinter(ip: String, puerto: Int) {
        lifecycleScope.launch {
            log("Connecting to $ip:$puerto (red)…")
            networkManager.connect(ip, puerto)
        }
    }

    fun disconnectNetworkPrinter() = networkManager.disconnect()

    val isNetworkPrinterConnected: Boolean get() = networkManager.isConnected()
    val networkTarget: String? get() = networkManager.target

    // ── Helpers ────────────────────────────────────────────────────────────

    private fun log(msg: String) {
        // Each line gets a wall-clock prefix, for example "[14:03:07] Service created".
        val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        val line = "[$ts] $msg"
        Log.d(TAG, line)
        // Once 200 lines are held, the oldest is dropped before each add, so the buffer never
        // grows past MAX_LOG_LINES.
        if (logBuffer.size >= MAX_LOG_LINES) logBuffer.removeFirst()
        logBuffer.addLast(line)
        onLogUpdated?.invoke(logBuffer.toList())
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Bluetooth Print Server status"
                setShowBadge(false)
            }
            getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(text: String): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions. Tapping the
        // notification opens MainActivity.
        val openIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The Stop button sends ACTION_STOP back to onStartCommand, which calls stopPrintServer.
        val stopIntent = PendingIntent.getService(
            this, 0,
            Intent(this, PrinterService::class.java).apply { action = ACTION_STOP },
            PendingIntent.FLAG_IMMUTABLE
        )
        // Ongoing keeps the notification from being swiped away, and silent keeps status updates
        // from making a sound.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Bluetooth Print Server")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info) // Replace with custom icon
            .setContentIntent(openIntent)
            .addAction(android.R.drawable.ic_delete, "Stop", stopIntent)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    private fun updateNotification(text: String) {
        // The notification belongs to the running server; once stopForeground removed it, none is posted.
        if (!isServerRunning) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, buildNotification(text))
    }
}
