/*
 * Runs a loopback HTTP server that takes print jobs and printer-connect requests and passes them
 * to whichever printer transport connected last. serve() filters each request by Origin, routes it
 * to a handler and adds CORS headers to the reply. /connect blocks its HTTP thread on a callback
 * supplied by the host and, on success, records the Bluetooth or network manager as
 * activeTransport. /print decodes the body with EscPosHelper and only enqueues it on the shared
 * PrintQueue, while one coroutine launched by start() drains the queue, writes to activeTransport
 * and retries with backoff.
 */
package com.dorlevik.server

import android.util.Log
import com.dorlevik.bluetooth.BluetoothPrinterManager
import com.dorlevik.bluetooth.EscPosHelper
import com.dorlevik.bluetooth.PrintJob
import com.dorlevik.bluetooth.PrintQueue
import com.dorlevik.network.NetworkPrinterManager
import com.dorlevik.transport.PrinterTransport
import fi.iki.elonen.NanoHTTPD
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * PrintServer — local HTTP server running on 127.0.0.1:8080.
 *
 * Endpoints:
 *   GET  /status    → { connected, device, deviceMac, tipo, target, queueSize, uptimeMs, serverPort }
 *   POST /connect   → body JSON {"mac":"..."} o {"ip":"..."} / raw MAC
 *   POST /print     → body decodificado con EscPosHelper, encola y responde { status, jobId, queueSize }
 *        /health    → { status: "ok" }
 *   GET  /test      → interfaz web con botones de prueba
 *
 * Security hardening:
 *   - Bound exclusively to 127.0.0.1 (loopback) — never reachable
 *     from WiFi, LAN, or the internet.
 *   - Origin check: a request that carries an Origin other than the server's own is refused
 *     (403), so a web page open in the device's browser cannot print or connect printers.
 *   - CORS: Access-Control-Allow-Origin is the server's own origin only.
 *   - Secure filename validation is NOT needed here (no file I/O).
 *   - Max body size enforced to avoid memory exhaustion attacks.
 *   - OPTIONS pre-flight handled for CORS.
 */
class PrintServer(
    private val bluetoothManager: BluetoothPrinterManager,
    private val networkManager: NetworkPrinterManager,
    private val onLog: (String) -> Unit,
) : NanoHTTPD(HOST, PORT) {

    // Transporte activo (el último que se conectó). Comparte un único PrintQueue
    // para que /print no necesite saber si está hablando por BT o red.
    internal var activeTransport: PrinterTransport? = null

    /**
     * The hand-off point between threads: handlePrint enqueues on NanoHTTPD threads and the worker
     * coroutine dequeues. A false from enqueue is treated as a full queue.
     */
    private val printQueue = PrintQueue()
    /**
     * SupervisorJob keeps the scope usable after the worker fails or is cancelled, so stop() can
     * cancel just its children. Dispatchers.IO carries the blocking transport writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Taken at construction, so uptimeMs in /status counts from object creation rather than from
     * start(), and stop()/start() does not reset it.
     */
    private val startTimeMs = System.currentTimeMillis()

    // Callbacks invoked from serve() (NanoHTTPD thread) to trigger a connection.
    private var connectCallback: (suspend (String) -> Result<String>)? = null
    /**
     * Both callbacks stay null until the host sets them, and a /connect that arrives before then
     * gets 503 instead of a connection attempt.
     */
    private var connectNetworkCallback: (suspend (String, Int) -> Result<String>)? = null

    companion object {
        private const val TAG = "PrintServer"

        /** Loopback IP — never reachable from WiFi / LAN / internet. */
        const val HOST = "127.0.0.1"
        /**
         * OWN_ORIGIN and the status reply both derive from this value, so changing the port also
         * changes which Origin is accepted.
         */
        const val PORT = 8080

        private const val MIME_JSON = "application/json"

        /**
         * Compared only with the declared Content-Length in readBody. A request without that
         * header counts as 0 and passes this check.
         */
        private const val MAX_BODY_BYTES = 65_536   // 64 KB — plenty for ESC/POS
        /**
         * Raw TCP port used when the /connect JSON has no 'puerto', or has one that optInt cannot
         * read as an int.
         */
        private const val DEFAULT_NETWORK_PORT = 9100

        /** The server's own origin (the /test page), as the browser names it. */
        private const val OWN_ORIGIN = "http://$HOST:$PORT"
        private val OWN_ORIGINS = setOf(OWN_ORIGIN, "http://localhost:$PORT")
    }

    override fun start() {
        // Socket read timeout (ms) — prevents a slow/stalled client from pinning
        // a NanoHTTPD worker thread indefinitely.
        super.start(SOCKET_READ_TIMEOUT, /* daemon = */ false)
        // Launched after the socket is open. Each call adds one worker coroutine that drains
        // printQueue.
        startPrintWorker()
        log("HTTP server started on $HOST:$PORT")
    }

    override fun stop() {
        // Only the worker is cancelled: the scope stays usable, so start() can launch a new one.
        scope.coroutineContext.cancelChildren()
        // Cancelling the worker also ends any backoff delay in processJob. Jobs still in
        // printQueue are not cleared, so a worker launched by a later start() picks them up.
        super.stop()
        log("HTTP server stopped")
    }

    /**
     * The callback receives the trimmed, upper-cased MAC and returns the device name or a failure.
     * handleConnect waits at most 15 s for it.
     */
    fun setConnectCallback(callback: suspend (String) -> Result<String>) {
        connectCallback = callback
    }

    /**
     * The callback receives the trimmed IP and the port, and a success makes networkManager the
     * active transport.
     */
    fun setConnectNetworkCallback(callback: suspend (String, Int) -> Result<String>) {
        connectNetworkCallback = callback
    }

    // ─── Request dispatch ─────────────────────────────────────────────────────

    override fun serve(session: IHTTPSession): Response {
        val method = session.method
        // Normalise: strip trailing slash so "/print/" matches "/print"
        val uri    = session.uri.trimEnd('/')

        // Log every incoming request so the UI shows exactly what arrives.
        val clientIp = session.remoteIpAddress ?: "?"
        log("→ $method $uri  [client: $clientIp]")

        // CORS pre-flight — must respond before anything else
        if (method == Method.OPTIONS) return corsPreflightResponse()

        // Clients without Origin (curl, apps) and the server's own /test page pass; any other page does not.
        val origin = session.headers["origin"]
        if (origin != null && origin !in OWN_ORIGINS) return errorResponse(403, "Origin not allowed: $origin")

        // Any exception a handler throws becomes a 500 carrying its message, so a failing request
        // still gets a JSON reply.
        val response = try {
            when {
                method == Method.GET  && uri == "/status"  -> handleStatus()
                method == Method.POST && uri == "/connect" -> handleConnect(session)
                method == Method.POST && uri == "/print"   -> handlePrint(session, clientIp)
                // Unlike the other routes, /health answers for every HTTP method.
                uri == "/health" -> ok(jsonOf("status" to "ok"))
                method == Method.GET && uri == "/test" -> serveTestPage()
                else -> errorResponse(404, "Endpoint not found: $method $uri")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unhandled exception in serve()", e)
            errorResponse(500, "Internal server error: ${e.message}")
        }

        // CORS headers go on every routed reply, errors included, so the /test page can read
        // failure messages as well.
        return addCorsHeaders(response)
    }

    // ─── Handlers ─────────────────────────────────────────────────────────────

    private fun handleStatus(): Response {
        // Read once, so the type label and the connection state both describe the same transport
        // even if a concurrent /connect swaps it.
        val transport = activeTransport
        // when compares against the two managers with equals, giving 'bt', 'red', or JSON null
        // before anything has connected.
        val tipoStr = when (transport) {
            bluetoothManager -> "bt"
            networkManager   -> "red"
            else             -> null
        }
        return ok(JSONObject().apply {
            put("connected",  transport?.isConnected() ?: false)
            // device and deviceMac always come from the Bluetooth manager, even while the network
            // transport is active.
            put("device",     bluetoothManager.deviceName ?: JSONObject.NULL)
            put("deviceMac",  bluetoothManager.deviceMac  ?: JSONObject.NULL)
            put("tipo",       tipoStr ?: JSONObject.NULL)
            put("target",     transport?.targetDescription ?: JSONObject.NULL)
            put("queueSize",  printQueue.size)
            put("uptimeMs",   System.currentTimeMillis() - startTimeMs)
            put("serverPort", PORT)
        }.toString())
    }

    /**
     * Body forms are tried in order. JSON with 'ip' goes to handleConnectNetwork, JSON with 'mac'
     * uses that field, and otherwise the whole body must be a bare MAC.
     */
    private fun handleConnect(session: IHTTPSession): Response {
        val body = readBody(session)
            ?: return errorResponse(400, "Empty request body")

        // Acepta JSON {"ip":"...","puerto":9100} (red) o {"mac":"..."} / raw
        // MAC (Bluetooth).
        val parsed = runCatching { JSONObject(body) }.getOrNull()
        if (parsed != null && parsed.has("ip")) {
            return handleConnectNetwork(parsed)
        }

        // When parsing already failed, JSONObject(body) throws again inside runCatching, so
        // non-JSON bodies also reach getOrElse. The return inside it leaves handleConnect because
        // getOrElse is inline. Example: 'aa:bb:cc:dd:ee:ff' becomes 'AA:BB:CC:DD:EE:FF', which is
        // 17 hex-or-colon characters and matches.
        val mac = runCatching { (parsed ?: JSONObject(body)).getString("mac") }
            .map { it.trim().uppercase() }
            .getOrElse {
                // fall back to treating body as a raw MAC address
                body.trim().uppercase().takeIf { it.matches(Regex("[0-9A-F:]{17}")) }
                    ?: return errorResponse(400, "Body must be JSON with 'mac' or 'ip' field, or a raw MAC address")
            }

        log("Connect request (bt) → $mac")

        // Delegate via callback; block this worker thread until it resolves.
        val cb = connectCallback
            ?: return errorResponse(503, "Bluetooth manager not ready")

        // runBlocking holds this NanoHTTPD thread for up to 15 000 ms. A timeout becomes a failure
        // with 'Connection timed out' and a 500 reply, and activeTransport is left unchanged.
        val result = runBlocking(Dispatchers.IO) {
            withTimeoutOrNull(15_000) { cb(mac) }
                ?: Result.failure(IOException("Connection timed out"))
        }

        // Only success switches activeTransport. Because the queue is shared, jobs already pending
        // then go to the newly connected Bluetooth printer.
        return result.fold(
            onSuccess = { deviceName ->
                activeTransport = bluetoothManager
                ok(JSONObject().apply {
                    put("status",  "ok")
                    put("device",  deviceName)
                }.toString())
            },
            onFailure = { e ->
                errorResponse(500, e.message ?: "Connection failed")
            },
        )
    }

    /**
     * An ip that is blank after trimming is rejected. A 'puerto' that is present but cannot be
     * converted to an int falls back to 9100 through optInt's default.
     */
    private fun handleConnectNetwork(parsed: JSONObject): Response {
        val ip = parsed.optString("ip").trim()
        if (ip.isEmpty()) return errorResponse(400, "Campo 'ip' vacio")
        val puerto = if (parsed.has("puerto")) parsed.optInt("puerto", DEFAULT_NETWORK_PORT)
                     else DEFAULT_NETWORK_PORT

        log("Connect request (red) → $ip:$puerto")

        val cb = connectNetworkCallback
            ?: return errorResponse(503, "Network manager not ready")

        // Uses the same 15 s bound and timeout-to-failure mapping as the Bluetooth path.
        val result = runBlocking(Dispatchers.IO) {
            withTimeoutOrNull(15_000) { cb(ip, puerto) }
                ?: Result.failure(IOException("Connection timed out"))
        }

        // On success the network manager becomes activeTransport, and every job printed after this
        // goes to it.
        return result.fold(
            onSuccess = { deviceName ->
                activeTransport = networkManager
                ok(JSONObject().apply {
                    put("status",  "ok")
                    put("device",  deviceName)
                }.toString())
            },
            onFailure = { e ->
                errorResponse(500, e.message ?: "Connection failed")
            },
        )
    }

    /**
     * Only validates, decodes and enqueues. The jobId reply means the job was accepted, not
     * printed; the print outcome appears only through log().
     */
    private fun handlePrint(session: IHTTPSession, clientIp: String): Response {
        val body = readBody(session)
            ?: return errorResponse(400, "Empty print body")

        // readBody can return a non-null string of whitespace, so that case is refused here.
        if (body.isBlank()) return errorResponse(400, "Empty print body")

        // Verificar que hay un transporte conectado (sea Bluetooth o red).
        val transport = activeTransport
        // Checked only at enqueue time. The worker reads activeTransport again when the job
        // actually runs.
        if (transport == null || !transport.isConnected()) {
            return errorResponse(503, "Printer not connected")
        }

        val data = try {
            // Decoding runs on the HTTP thread, so a malformed payload is reported to the caller
            // as 400 instead of failing later in the worker.
            EscPosHelper.decode(body)
        } catch (e: Exception) {
            return errorResponse(400, "Failed to decode payload: ${e.message}")
        }

        val job = PrintJob(data = data, source = clientIp)
        // When enqueue returns false the caller gets 503 and the decoded job is discarded.
        val enqueued = printQueue.enqueue(job)
        if (!enqueued) {
            return errorResponse(503, "Print queue is full — try again shortly")
        }

        log("Queued job #${job.id} (${data.size} bytes) from $clientIp")
        return ok(JSONObject().apply {
            put("status",    "ok")
            put("jobId",     job.id)
            put("queueSize", printQueue.size)
        }.toString())
    }

    // ─── Print worker coroutine ────────────────────────────────────────────────

    private fun startPrintWorker() {
        // There is a single consumer, so jobs print one at a time, and a job waiting in backoff
        // holds up every job behind it.
        scope.launch {
            while (isActive) {
                val job = printQueue.dequeue()
                // A null is treated as an empty queue. Polling every 100 ms bounds how long a new
                // job waits before it starts.
                if (job == null) {
                    // Queue empty — poll gently
                    delay(100)
                    continue
                }

                // PrintJob itself decides expiry. An expired job is dropped with no print attempt
                // and no retry.
                if (job.isExpired) {
                    log("⚠ Dropped expired job #${job.id}")
                    continue
                }

                processJob(job)
            }
        }
    }

    private suspend fun processJob(job: PrintJob) {
        // Read when the job runs, so a job queued under one printer goes to whichever transport is
        // active now.
        val transport = activeTransport
        if (transport == null) {
            log("✗ Job #${job.id} failed: no hay transporte activo (ni BT ni red conectados)")
            // With no transport, the job is requeued immediately with retries incremented and no
            // delay. It therefore uses up retries until canRetry() refuses or a transport
            // connects.
            if (job.canRetry()) {
                job.retries++
                if (!printQueue.enqueue(job)) log("✗ Job #${job.id} lost — queue full during retry")
            } else {
                log("✗ Job #${job.id} permanently failed after ${job.retries} retries")
            }
            return
        }

        // print returns a Result. A failure is logged below and may be retried.
        val result = transport.print(job.data)

        if (result.isSuccess) {
            log("✓ Job #${job.id} printed (${job.data.size} bytes)")
            return
        }

        val err = result.exceptionOrNull()?.message ?: "unknown error"
        // The attempt number shown is retries + 1, computed before the increment below.
        log("✗ Job #${job.id} failed: $err (attempt ${job.retries + 1}/${PrintJob.MAX_RETRIES})")

        if (job.canRetry()) {
            job.retries++
            // Linear backoff: retry 1 → 1.5 s, retry 2 → 3 s
            val delayMs = job.retries * 1500L
            // delay is cancellable, so stop() ends the wait here and the job is neither retried
            // nor requeued.
            delay(delayMs)

            // Checks the transport captured at entry, not activeTransport. When it is still
            // connected, the retry recurses on the same coroutine, and each level increments
            // retries, so canRetry() bounds the depth.
            if (transport.isConnected()) {
                log("↺ Retrying job #${job.id}")
                processJob(job)   // recursive retry
            } else {
                // Connection dropped — put back in queue and wait
                if (!printQueue.enqueue(job)) log("✗ Job #${job.id} lost — queue full during retry")
            }
        } else {
            log("✗ Job #${job.id} permanently failed after ${job.retries} retries")
        }
    }

    // ─── Response helpers ──────────────────────────────────────────────────────

    private fun ok(json: String): Response =
        newFixedLengthResponse(Response.Status.OK, MIME_JSON, json)

    /**
     * Known codes map to NanoHTTPD statuses. 500 and any other code become INTERNAL_ERROR, while
     * the JSON body still carries the number passed in. Every error is logged, including 403 and
     * 404.
     */
    private fun errorResponse(code: Int, message: String): Response {
        val status = when (code) {
            400 -> Response.Status.BAD_REQUEST
            403 -> Response.Status.FORBIDDEN
            404 -> Response.Status.NOT_FOUND
            503 -> Response.Status.SERVICE_UNAVAILABLE
            else -> Response.Status.INTERNAL_ERROR
        }
        val body = JSONObject().apply {
            put("status",  "error")
            put("message", message)
            put("code",    code)
        }.toString()
        log("← Error $code: $message")
        return newFixedLengthResponse(status, MIME_JSON, body)
    }

    // CORS pre-flight: OPTIONS must return 200 with allowed headers
    private fun corsPreflightResponse(): Response =
        newFixedLengthResponse(Response.Status.OK, MIME_JSON, "{}").also { r ->
            r.addHeader("Access-Control-Allow-Origin",  OWN_ORIGIN)
            r.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
            r.addHeader("Access-Control-Allow-Headers", "Content-Type, Authorization")
            // Lets the browser cache this pre-flight answer for 86400 s, which is one day.
            r.addHeader("Access-Control-Max-Age",       "86400")
        }

    /**
     * apply changes and returns the same Response object, so serve() can return it directly.
     */
    private fun addCorsHeaders(response: Response): Response = response.apply {
        addHeader("Access-Control-Allow-Origin",  OWN_ORIGIN)
        addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
        // Normal replies list only Content-Type here, while the pre-flight reply also lists
        // Authorization.
        addHeader("Access-Control-Allow-Headers", "Content-Type")
    }

    // ─── Utilities ─────────────────────────────────────────────────────────────

    private fun readBody(session: IHTTPSession): String? {
        // Returns null when the declared length is too large or parsing throws. Both callers turn
        // null into a 400.
        return try {
            // [SECURITY] Enforce max body size before reading to avoid memory exhaustion
            val contentLength = session.headers["content-length"]?.toIntOrNull() ?: 0
            if (contentLength > MAX_BODY_BYTES) {
                log("Rejected body: ${contentLength} bytes exceeds limit")
                return null
            }

            // NanoHTTPD's parseBody puts a raw, non-form POST body under 'postData'. If that key
            // is absent, the first other entry is used.
            val files = HashMap<String, String>()
            session.parseBody(files)
            files["postData"]
                ?: files.values.firstOrNull()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read body", e)
            null
        }
    }

    /**
     * Builds a one-level JSON object from key/value pairs, as the /health reply does.
     */
    private fun jsonOf(vararg pairs: Pair<String, Any>): String =
        JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }.toString()

    // ─── Test page ────────────────────────────────────────────────────────────

    private fun serveTestPage(): Response {
        // The page's scripts fetch relative URLs, so their requests carry this server's origin and
        // pass the Origin check. The [CENTER], [BOLD], [FEED:n] and [CUT] markup is sent unchanged
        // to /print, where EscPosHelper.decode handles it.
        val html = """<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <meta name="viewport" content="width=device-width, initial-scale=1.0">
  <title>Test Impresora</title>
  <style>
    body{font-family:sans-serif;padding:24px;background:#111;color:#fff;max-width:500px;margin:0 auto}
    h2{color:#42A5F5;margin-bottom:20px}
    button{display:block;width:100%;padding:18px;font-size:18px;font-weight:bold;border:none;border-radius:10px;margin-bottom:12px;cursor:pointer}
    textarea{width:100%;background:#1a1a2e;color:#64ffda;border:1px solid #42A5F5;border-radius:8px;padding:12px;font-family:monospace;font-size:13px;height:160px;margin-bottom:12px}
    #log{background:#1a1a2e;padding:14px;border-radius:8px;font-family:monospace;font-size:13px;color:#0f0;min-height:70px;white-space:pre-wrap;word-break:break-all}
    .lbl{font-size:12px;color:#888;margin-bottom:6px;display:block}
  </style>
</head>
<body>
  <h2>🖨️ Test Impresora BT</h2>

  <button style="background:#1565C0" onclick="estado()">🔍 Ver Estado</button>
  <button style="background:#2E7D32" onclick="prueba()">🧾 Imprimir Recibo de Prueba</button>

  <span class="lbl">Editor — escribe tu recibo:</span>
  <textarea id="txt">[CENTER][BOLD]MI TIENDA[/BOLD][/CENTER]
================================
Producto A          $10.00
Producto B           $5.50
--------------------------------
[BOLD]TOTAL:              $15.50[/BOLD]
[FEED:3]
[CUT]</textarea>
  <button style="background:#6A1B9A" onclick="custom()">🖨️ Imprimir lo de arriba</button>

  <span class="lbl" style="margin-top:16px">Respuesta:</span>
  <div id="log">Toca un botón para empezar...</div>

<script>
  function log(m){document.getElementById('log').textContent=typeof m==='object'?JSON.stringify(m,null,2):m}

  async function estado(){
    log("Consultando...");
    try{const r=await fetch('/status');log(await r.json())}
    catch(e){log("Error: "+e.message)}
  }

  async function prueba(){
    log("Enviando...");
    const txt = "[CENTER][BOLD]== PRUEBA ==[/BOLD][/CENTER]\n" +
      "--------------------------------\n" +
      "Fecha: " + new Date().toLocaleString() + "\n" +
      "--------------------------------\n" +
      "Producto A          $10.00\n" +
      "Producto B           $5.50\n" +
      "--------------------------------\n" +
      "[BOLD]TOTAL:              $15.50[/BOLD]\n" +
      "Gracias por su compra!\n[FEED:4]\n[CUT]";
    try{const r=await fetch('/print',{method:'POST',body:txt});log(await r.json())}
    catch(e){log("Error: "+e.message)}
  }

  async function custom(){
    log("Enviando...");
    try{const r=await fetch('/print',{method:'POST',body:document.getElementById('txt').value});log(await r.json())}
    catch(e){log("Error: "+e.message)}
  }
</script>
</body>
</html>"""
        return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html)
    }

    private fun okHtml(html: String): Response =
        newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html)

    /**
     * Every message goes to logcat and to onLog. onLog runs on whichever thread logs, either a
     * NanoHTTPD request thread or the IO worker.
     */
    private fun log(message: String) {
        Log.d(TAG, message)
        onLog(message)
    }
}
