/*
 * Drives the app under Robolectric the way a phone would, for the tests and for the Start runner.
 * A caller builds one AndroidHost around an OutputStream. It sets up the device with pairPrinter
 * and enableNetwork, which every caller here does before launch, and then calls launch. The
 * running flag is shared with the daemon threads that pairPrinter starts. shutdown clears it so
 * those loops end, then tears down the screen and the service. idle and idleUntil let posted
 * main-thread work run while a caller waits for a result that other threads produce.
 */
package com.dorlevik.host

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.dorlevik.service.PrinterService
import com.dorlevik.ui.MainActivity
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the phone: Android is not here, so under Robolectric this does the host's part and
 * no more. It builds the screen, creates PrinterService, hands it the intent the screen started
 * and the bind it asked for, runs the main looper, gives the device a Bluetooth adapter with one
 * paired printer and an active network, and copies what the app writes to the Bluetooth socket
 * into [printed]. Robolectric's shadows stand in for the adapter, the device and the SPP socket.
 */
class AndroidHost(private val printed: OutputStream) {

    val app = RuntimeEnvironment.getApplication()
    /**
     * The adapter that pairPrinter adjusts through its shadow; tests also reach it to switch
     * Bluetooth off or build sockets by hand.
     */
    val adapter: BluetoothAdapter =
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    lateinit var service: ServiceController<PrinterService>
    lateinit var screen: ActivityController<MainActivity>
    /**
     * Read on every pass by the drain threads; Volatile so the false that shutdown writes on the
     * test thread is seen by them.
     */
    @Volatile private var running = true

    /** A user who allowed the app to use Bluetooth, with the adapter on and one printer paired. */
    fun pairPrinter(mac: String, name: String) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        // The MAC is passed as given; the shadow device then gets the name that the app reports
        // for it.
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        shadowOf(adapter).setBondedDevices(setOf(device))
        // The drainer starts before any connect, so the first socket's output is read as soon as
        // the app connects it.
        drainPrinterSocket(device)
    }

    /** An active network with internet, which NetworkPrinterManager checks before connecting. */
    fun enableNetwork() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capabilities are tied to whatever network the manager reports as active, so a check
        // of the active network finds internet.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Launches the app as Android would: the screen, then the start and the bind it asked for. */
    fun launch(): MainActivity {
        // The service is created first so its binder exists before the screen asks to bind.
        service = Robolectric.buildService(PrinterService::class.java).create()
        val binder = service.get().onBind(Intent(app, PrinterService::class.java))
        // From here on, any bindService the screen makes for this component is answered with this
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PrinterService::class.java), binder)
        // The start the screen asked for in onStart reaches the service before the bind does.
        screen = Robolectric.buildActivity(MainActivity::class.java).create().start()
        // Robolectric only records starts, so the intent the screen passed to startService is
        // delivered by hand, as the first start (startId 1).
        service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        screen.postCreate(null).resume().visible()
        // Runs what the launch posted to the main looper before the activity is handed back.
        idle()
        return screen.get()
    }

    /**
     * Runs the main-looper tasks that are now due, on the calling thread.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds or [timeoutMs] passes; returns whether it held. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        // end is the current time plus timeoutMs, so a timeoutMs near Long.MAX_VALUE would
        // overflow; Start passes half of it for that reason.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            // done is checked before the deadline, so a condition that first holds on the last
            // pass still returns true; with the default 10_000 ms that is roughly 500 passes of 20
            // ms plus idle time.
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    fun shutdown() {
        running = false
        // Only what launch created is torn down, so shutdown also works in a test that never
        // launched.
        if (::screen.isInitialized) screen.pause().stop().destroy()
        if (::service.isInitialized) service.destroy()
    }

    /**
     * Robolectric hands every connect the same socket until ShadowBluetoothDevice.reset(), and a
     * closed one fails the next connect: once the app has connected one, a fresh one is laid out
     * for its next connect. Each socket's output is a pipe with a small buffer, read here so that
     * writes never block.
     */
    private fun drainPrinterSocket(device: BluetoothDevice) = thread {
        val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        while (running) {
            // A new socket each round; the inner loop waits, polling every 10 ms, until the app
            // has connected it.
            val socket = device.createRfcommSocketToServiceRecord(uuid)
            while (!socket.isConnected) {
                if (!running) return@thread
                Thread.sleep(10)
            }
            ShadowBluetoothDevice.reset()
            val sink = shadowOf(socket).outputStreamSink
            // One reader per connected socket; earlier readers keep running beside the new one
            // until running is cleared or their pipe ends.
            thread {
                val buf = ByteArray(4096)
                while (running) {
                    // The pipe says "broken" while no writer thread is alive: wait for the next one.
                    val n = try { sink.read(buf) } catch (_: IOException) { 0 }
                    // n < 0 means the pipe reached its end; a caught IOException gives 0, so
                    // nothing is written and the read is retried.
                    if (n < 0) break
                    // printed is shared by every reader and read by the tests, so each write is
                    // made under its lock and flushed at once.
                    synchronized(printed) { printed.write(buf, 0, n); printed.flush() }
                }
            }
        }
    }

    /**
     * Daemon threads do not keep the JVM alive once the test runner is done.
     */
    private fun thread(body: () -> Unit) = Thread(body).apply { isDaemon = true }.start()
}
