package com.dorlevik.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dorlevik.databinding.ActivityMainBinding
import com.dorlevik.network.NetworkPrinterManager
import com.dorlevik.service.PrinterService
import com.dorlevik.utils.PermissionHelper
import com.dorlevik.utils.SharedPrefsHelper

/**
 * MainActivity
 *
 * Displays server + printer status, handles user interactions,
 * and bridges the Activity lifecycle to the foreground service.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    // Service binding
    private var printerService: PrinterService? = null
    private var serviceBound = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast only succeeds when the binder is a PrinterService.LocalBinder; any other
            // binder throws ClassCastException here.
            val localBinder = service as PrinterService.LocalBinder
            val svc = localBinder.getService()
            serviceBound = true

            // Register callbacks
            svc.onLogUpdated = { logs -> runOnUiThread { refreshLogs(logs) } }
            // Each callback is wrapped in runOnUiThread so views are touched on the main thread,
            // whichever thread the service invokes it from.
            svc.onStatusChanged = { connected, name -> runOnUiThread { updateStatusUi(connected, name) } }
            svc.onNetworkStatusChanged = { configured, target -> runOnUiThread { updateNetworkStatusUi(configured, target) } }

            // Sync UI to current service state
            updateStatusUi(svc.isPrinterConnected, svc.printerName)
            // Current state is read once here so the screen is correct before any callback fires.
            updateNetworkStatusUi(svc.isNetworkPrinterConnected, svc.networkTarget)
            updateServerUi(svc.isServerRunning)
            refreshLogs(svc.getLogs())

            // Pre-fill MAC field from last used
            val lastMac = SharedPrefsHelper.getLastMac(this@MainActivity)
            // Runs on every bind, so a saved MAC overwrites whatever was in the field.
            if (lastMac != null) binding.etMacAddress.setText(lastMac)

            // Assigned after the UI sync; until this point the click handlers see null and show
            // the "not ready" toast.
            printerService = svc
        }

        override fun onServiceDisconnected(name: ComponentName) {
            printerService = null
            serviceBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupClickListeners()
    }

    override fun onStart() {
        super.onStart()
        // Start service and bind
        val intent = Intent(this, PrinterService::class.java).apply {
            action = PrinterService.ACTION_START
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a service started from the app must go through
            // startForegroundService, and the service is then expected to call startForeground
            // promptly.
            startForegroundService(intent)
        } else {
            startService(intent)
        }
        // The bind intent carries no action, so binding alone does not trigger the START action.
        // Because the service was also started, it keeps running after unbind in onStop. The binding
        // exists from here on, before onServiceConnected, so onStop unbinds it even if it stops first.
        serviceBound = bindService(Intent(this, PrinterService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        // The guard keeps unbindService from running when bindService failed, since unbinding
        // an unbound connection throws IllegalArgumentException.
        if (serviceBound) {
            printerService?.onLogUpdated = null
            printerService?.onStatusChanged = null
            printerService?.onNetworkStatusChanged = null
            unbindService(serviceConnection)
            serviceBound = false
        }
        super.onStop()
    }

    // ── Permission handling ───────────────────────────────────────────────

    /**
     * Callback from the system permission dialog.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PermissionHelper.REQUEST_BLUETOOTH) {
            if (PermissionHelper.allGranted(grantResults)) {
                showToast("Permiso de Bluetooth concedido")
                // Si el usuario se vino desde "Escanear", arrancamos el selector
                // directamente — sin obligarlo a tocar "vincular impresora" de nuevo
                showPairedDevicesDialog()
            } else {
                // Chequeo si el usuario marcó "No preguntar más" — si es así,
                // el diálogo del sistema ya no va a volver a aparecer nunca,
                // y hay que mandarlo a Ajustes
                val permanentlyDenied = PermissionHelper
                    .missingPermissions(this)
                    .any { PermissionHelper.isPermanentlyDenied(this, it) }
                if (permanentlyDenied) {
                    showPermissionSettingsDialog()
                } else {
                    showToast("Sin permiso de Bluetooth no puedo conectar la impresora")
                }
            }
        }
    }

    // ── Click listeners ───────────────────────────────────────────────────

    private fun setupClickListeners() {
        binding.btnStartServer.setOnClickListener {
            printerService?.startPrintServer()
            updateServerUi(true)
        }

        binding.btnStopServer.setOnClickListener {
            printerService?.stopPrintServer()
            updateServerUi(false)
        }

        binding.btnConnectPrinter.setOnClickListener {
            onConnectClicked()
        }

        binding.btnDisconnectPrinter.setOnClickListener {
            printerService?.disconnectPrinter()
            // Clearing the saved MAC stops the next bind from pre-filling the field.
            SharedPrefsHelper.clearLastMac(this)
        }

        binding.btnClearLog.setOnClickListener {
            // Only the view is cleared; the next refreshLogs call replaces the text with the full
            // list it receives.
            binding.tvLog.text = ""
        }

        // Escanear: arranca pidiendo permiso de Bluetooth si falta (con mensaje claro),
        // luego muestra las impresoras ya vinculadas para que no tenga que tipear el MAC a mano
        binding.btnScanDevices.setOnClickListener {
            showPairedDevicesDialog()
        }

        // ── Impresora por red (WiFi/LAN) ──────────────────────────────────
        binding.btnConnectNetwork.setOnClickListener {
            onConnectNetworkClicked()
        }
        binding.btnDisconnectNetwork.setOnClickListener {
            printerService?.disconnectNetworkPrinter()
        }
    }

    // ── UI Helpers ────────────────────────────────────────────────────────

    private fun updateServerUi(running: Boolean) {
        binding.btnStartServer.isEnabled = !running
        binding.btnStopServer.isEnabled  = running
        binding.tvServerStatus.text = if (running) "🟢 Server Running — http://127.0.0.1:8080"
                                      else         "🔴 Server Stopped"
        binding.tvServerStatus.setTextColor(
            getColor(if (running) android.R.color.holo_green_dark
                     else         android.R.color.holo_red_dark)
        )
    }

    private fun updateNetworkStatusUi(connected: Boolean, target: String?) {
        // A null target shows the unconfigured state even when connected is true.
        if (connected && target != null) {
            binding.tvNetworkStatus.text = "🖨️ Configurado: $target"
            binding.tvNetworkStatus.setTextColor(getColor(android.R.color.holo_green_dark))
            binding.btnDisconnectNetwork.visibility = View.VISIBLE
            binding.btnConnectNetwork.text = "Reconectar"
        } else {
            binding.tvNetworkStatus.text = "🔌 Sin impresora de red configurada"
            binding.tvNetworkStatus.setTextColor(getColor(android.R.color.holo_red_dark))
            binding.btnDisconnectNetwork.visibility = View.GONE
            binding.btnConnectNetwork.text = "Conectar por Red"
        }
    }

    private fun updateStatusUi(connected: Boolean, deviceName: String?) {
        // A null device name shows the not-connected state even when connected is true.
        if (connected && deviceName != null) {
            binding.tvPrinterStatus.text = "🖨️ Connected: $deviceName"
            binding.tvPrinterStatus.setTextColor(getColor(android.R.color.holo_green_dark))
            binding.btnDisconnectPrinter.visibility = View.VISIBLE
            binding.btnConnectPrinter.text = "Reconnect"
        } else {
            binding.tvPrinterStatus.text = "🔌 Printer Not Connected"
            binding.tvPrinterStatus.setTextColor(getColor(android.R.color.holo_red_dark))
            binding.btnDisconnectPrinter.visibility = View.GONE
            binding.btnConnectPrinter.text = "Connect Printer"
        }
    }

    private fun refreshLogs(logs: List<String>) {
        // The whole text is replaced on each call; an empty list leaves the view blank.
        binding.tvLog.text = logs.joinToString("\n")
        // Auto-scroll to bottom
        binding.scrollLog.post { binding.scrollLog.fullScroll(View.FOCUS_DOWN) }
    }

    private fun onConnectClicked() {
        // Upper-casing lets lowercase input pass isValidMac, whose pattern accepts only A-F; for
        // example "aa:bb:cc:dd:ee:ff" becomes "AA:BB:CC:DD:EE:FF".
        val mac = binding.etMacAddress.text.toString().trim().uppercase()

        if (!isValidMac(mac)) {
            showToast("Ingresá una MAC válida (AA:BB:CC:DD:EE:FF)")
            return
        }

        if (!PermissionHelper.hasBluetoothPermissions(this)) {
            // Pedimos el permiso justo cuando el usuario intenta conectar,
            // en vez de molestarlo apenas entra a la app
            requestBluetoothPermission()
            return
        }

        // The MAC is saved before the connect attempt, so it is stored even when the service is
        // not bound yet.
        SharedPrefsHelper.saveLastMac(this, mac)
        // connectPrinter returns a non-null Unit, so the toast appears only when printerService is
        // still null.
        printerService?.connectPrinter(mac)
            ?: showToast("El servicio todavía no está listo — esperá un segundo")
    }

    /**
     * Handler del botón "Conectar por Red".
     * Valida que el IP tenga formato correcto antes de delegarle al servicio.
     */
    private fun onConnectNetworkClicked() {
        val ip = binding.etNetworkIp.text.toString().trim()
        if (!isValidIp(ip)) {
            showToast("Ingresá una IP válida (ej: 192.168.1.50)")
            return
        }
        // A blank or non-numeric port falls back to 9100; for example "" and "91a" both give 9100.
        val puerto = binding.etNetworkPort.text.toString().trim().toIntOrNull() ?: NetworkPrinterManager.DEFAULT_PORT
        printerService?.connectNetworkPrinter(ip, puerto)
            ?: showToast("El servicio todavía no está listo — esperá un segundo")
    }

    /**
     * Muestra al usuario la lista de impresoras Bluetooth ya vinculadas en el
     * sistema, para que elija una en vez de memorizar y tipear el MAC a mano.
     * Pide el permiso de Bluetooth si no lo tiene todavía.
     */
    private fun showPairedDevicesDialog() {
        // Gate: no tenemos permiso todavía → lo pedimos en el momento con su contexto,
        // y volvemos a llamar a esta misma función apenas se conceda
        if (!PermissionHelper.hasBluetoothPermissions(this)) {
            requestBluetoothPermission()
            return
        }

        try {
            val adapter: BluetoothAdapter? =
                (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

            if (adapter == null) {
                showToast("Este dispositivo no tiene Bluetooth")
                return
            }
            if (!adapter.isEnabled) {
                showToast("Activá el Bluetooth y volvé a intentar")
                return
            }

            // bondedDevices can be null, for example when the adapter is off, so it defaults to
            // empty. The list holds every paired device, not only printers.
            val pairedDevices: List<BluetoothDevice> = adapter.bondedDevices?.toList() ?: emptyList()

            if (pairedDevices.isEmpty()) {
                showToast("No hay impresoras vinculadas. Vinculá la impresora en Ajustes → Bluetooth")
                return
            }

            // A device with no name is labelled "Sin nombre"; the address goes on a second line so
            // two devices with the same name can still be told apart.
            val labels = pairedDevices.map { "${it.name ?: "Sin nombre"}\n${it.address}" }.toTypedArray()

            AlertDialog.Builder(this)
                .setTitle("Seleccioná la impresora")
                .setItems(labels) { _, index ->
                    val device = pairedDevices[index]
                    // The address comes from the system, so it is not run through isValidMac. It
                    // is saved just like a typed MAC so it pre-fills the field on the next bind.
                    binding.etMacAddress.setText(device.address)
                    SharedPrefsHelper.saveLastMac(this, device.address)
                    printerService?.connectPrinter(device.address)
                }
                .setNegativeButton("Cancelar", null)
                .show()
        } catch (e: SecurityException) {
            // On Android 12 and later, reading bonded devices and their names needs the
            // BLUETOOTH_CONNECT runtime permission, which can throw here.
            showToast("Necesito permiso de Bluetooth para ver la impresora")
            requestBluetoothPermission()
        } catch (e: Exception) {
            showToast("No se pudo leer las impresoras: ${e.message}")
        }
    }

    /**
     * Pide el permiso de Bluetooth con el momento/contexto correctos (al tocar
     * "Escanear" o "Conectar"), no apenas abre la app.
     *
     * Tiene en cuenta la opción "No preguntar más" del sistema Android: una vez
     * marcada, pedir el permiso ya no muestra el diálogo nunca más, y la única
     * forma de habilitarlo es por Ajustes del sistema.
     */
    private fun requestBluetoothPermission() {
        // When permissions are already held this returns early, so repeat calls do nothing.
        if (PermissionHelper.hasBluetoothPermissions(this)) return
        val missing = PermissionHelper.missingPermissions(this)
        // The stored flag matters because before the first request there has been no refusal, so
        // it keeps a never-asked permission from being treated as permanently denied and sent
        // straight to Settings.
        val alreadyAsked = SharedPrefsHelper.wasBtPermissionAsked(this)
        val permanentlyDenied = alreadyAsked && missing.any { PermissionHelper.isPermanentlyDenied(this, it) }

        if (permanentlyDenied) {
            // El sistema ya no va a mostrar el diálogo — hay que ir a Ajustes
            showPermissionSettingsDialog()
            return
        }

        // Set before requesting, so the next call can tell a first ask from a repeat ask.
        SharedPrefsHelper.setBtPermissionAsked(this)
        PermissionHelper.requestBluetoothPermissions(this)
    }

    private fun showPermissionSettingsDialog() {
        // Not cancelable, so the user has to pick Settings or Cancel explicitly.
        AlertDialog.Builder(this)
            .setTitle("Permiso de Bluetooth")
            .setMessage(
                "La app necesita el permiso de Bluetooth para conectarse a la impresora.\n\n" +
                "Tocá 'Abrir Ajustes' → Permisos → habilitá 'Dispositivos cercanos' (o 'Bluetooth') y volvé a la app."
            )
            .setCancelable(false)
            .setPositiveButton("Abrir Ajustes") { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // The "package" URI opens this app's own details page in system Settings.
                    data = Uri.fromParts("package", packageName, null)
                }
                startActivity(intent)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun showPermissionDeniedDialog() {
        AlertDialog.Builder(this)
            .setTitle("Bluetooth Permission Required")
            .setMessage(
                "This app needs Bluetooth permission to connect to your thermal printer.\n\n" +
                "Please grant Bluetooth permissions in Settings → Apps → " +
                "Bluetooth Print Server → Permissions."
            )
            .setPositiveButton("Open Settings") { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", packageName, null)
                }
                startActivity(intent)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Requires exactly six colon-separated pairs of uppercase hex digits; dash-separated or
     * lowercase addresses are rejected.
     */
    private fun isValidMac(mac: String): Boolean =
        mac.matches(Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$"))

    /** Valida formato IPv4 básico: x.x.x.x con octetos 0-255 */
    private fun isValidIp(ip: String): Boolean {
        return ip.matches(Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$")) &&
            ip.split(".").all { part ->
                (part.toIntOrNull() ?: -1) in 0..255
            }
    }

    private fun showToast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
