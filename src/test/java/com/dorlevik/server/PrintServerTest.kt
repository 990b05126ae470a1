package com.dorlevik.server

import com.dorlevik.Listener
import com.dorlevik.PRINTER_MAC
import com.dorlevik.PRINTER_NAME
import com.dorlevik.bytes
import com.dorlevik.host.AndroidHost
import com.dorlevik.http
import com.dorlevik.views
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrintServerTest {

    private val printed = ByteArrayOutputStream()
    /**
     * JUnit builds a new instance for each test, so printed starts empty every time.
     */
    private val host = AndroidHost(printed)

    @Before fun setUp() {
        host.pairPrinter(PRINTER_MAC, PRINTER_NAME)
        host.enableNetwork()
        // Pairing and network come first, so the app sees both once it is up.
        host.launch()
    }

    @After fun tearDown() = host.shutdown()

    private fun status() = JSONObject(http("GET", "/status").second)

    @Test fun statusAndHealth() {
        val status = status()
        assertFalse(status.getBoolean("connected"))
        // tipo is null while no printer is connected.
        assertTrue(status.isNull("tipo"))
        assertEquals(0, status.getInt("queueSize"))
        assertEquals(8080, status.getInt("serverPort"))
        assertEquals(200 to """{"status":"ok"}""", http("GET", "/health"))
    }

    @Test fun connectBluetoothByJsonAndByRawMac() {
        // The MAC is sent in lower case and the status reports it in upper case.
        val (code, body) = http("POST", "/connect", """{"mac":"${PRINTER_MAC.lowercase()}"}""")
        assertEquals(200, code)
        assertEquals(PRINTER_NAME, JSONObject(body).getString("device"))
        val status = status()
        assertTrue(status.getBoolean("connected"))
        assertEquals("bt", status.getString("tipo"))
        assertEquals(PRINTER_MAC, status.getString("deviceMac"))

        // A body that is not JSON is taken as a bare MAC; it still connects with a leading space
        // and a trailing newline.
        assertEquals(200, http("POST", "/connect", " ${PRINTER_MAC.lowercase()}\n").first)
        // A second connect to the same printer leaves it connected.
        assertTrue(host.service.get().isPrinterConnected)
    }

    @Test fun connectNetworkByJson() {
        Listener().use { printer ->
            val (code, body) = http("POST", "/connect", """{"ip":"127.0.0.1","puerto":${printer.port}}""")
            assertEquals(200, code)
            assertEquals("127.0.0.1:${printer.port}", JSONObject(body).getString("device"))
            val status = status()
            // tipo is "red" for a network printer, and target is host:port.
            assertEquals("red", status.getString("tipo"))
            assertEquals("127.0.0.1:${printer.port}", status.getString("target"))
        }
    }

    @Test fun failedConnectsAnswer500() {
        // A port that was free and is closed again, so a connect to it is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(500, http("POST", "/connect", """{"ip":"127.0.0.1","puerto":$closedPort}""").first)
        assertEquals(500, http("POST", "/connect", """{"mac":"not-a-mac"}""").first)
        // With the adapter off, the answer names the cause in its message field.
        shadowOf(host.adapter).setEnabled(false)
        val (code, body) = http("POST", "/connect", PRINTER_MAC)
        assertEquals(500, code)
        assertEquals("Bluetooth is disabled", JSONObject(body).getString("message"))
        // None of the failed connects leaves a printer connected.
        assertFalse(status().getBoolean("connected"))
    }

    @Test fun printTaggedTextOverBluetoothThenNetwork() {
        val text = "[CENTER][BOLD]MI TIENDA[/BOLD][/CENTER]\n[RIGHT]TOTAL \$15.50[/RIGHT]\n[FEED:2][QR:hola][CUT]"
        val expected = bytes(
            0x1B, 0x40, 0x1B, 0x61, 0, 0x1B, 0x61, 1, 0x1B, 0x45, 1, "MI TIENDA", 0x1B, 0x45, 0, 0x1B, 0x61, 0, 0x0A,
            0x1B, 0x61, 2, "TOTAL \$15.50", 0x1B, 0x61, 0, 0x0A, 0x1B, 0x64, 2,
            0x1B, 0x61, 1,
            0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 5,
            0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x31, 0x1D, 0x28, 0x6B, 7, 0, 0x31, 0x50, 0x30, "hola",
            0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30, 0x0A, 0x1B, 0x61, 0,
            0x1B, 0x64, 3, 0x1D, 0x56, 1, 0x1B, 0x64, 3,
        )
        // Connected by a bare MAC, as in the test above.
        http("POST", "/connect", PRINTER_MAC)
        val (code, body) = http("POST", "/print", text)
        assertEquals(200, code)
        assertEquals("ok", JSONObject(body).getString("status"))
        assertTrue(JSONObject(body).has("jobId"))
        // The bytes reach printed on a drain thread, so the test waits until at least the expected
        // count has arrived.
        assertTrue(host.idleUntil { printed.size() >= expected.size })
        assertArrayEquals(expected, printed.toByteArray())

        Listener().use { printer ->
            http("POST", "/connect", """{"ip":"127.0.0.1","puerto":${printer.port}}""")
            assertEquals(200, http("POST", "/print", text).first)
            assertTrue(host.idleUntil { printer.bytes().size >= expected.size })
            assertArrayEquals(expected, printer.bytes())
        }
    }

    @Test fun base64BodyReachesThePrinterUnchanged() {
        http("POST", "/connect", PRINTER_MAC)
        // A body ending in Base64 padding reaches the printer exactly as the expected bytes, with
        // no prefix or fed lines added.
        assertEquals(200, http("POST", "/print", "G0BBCh1WAP8=").first)
        assertTrue(host.idleUntil { printed.size() >= 8 })
        assertArrayEquals(bytes(0x1B, 0x40, "A", 0x0A, 0x1D, 0x56, 0, 0xFF), printed.toByteArray())
    }

    /**
     * What the plain text hola prints as: the same prefix and three fed lines that wrap any body.
     */
    private val hola = bytes(0x1B, 0x40, 0x1B, 0x61, 0, "hola", 0x1B, 0x64, 3)

    @Test fun printToBluetoothPrinterConnectedFromTheScreen() {
        // These are the activity's own views, so a click runs its real handler.
        val v = host.screen.get().views()
        v.etMacAddress.setText(PRINTER_MAC)
        v.btnConnectPrinter.performClick()
        // The screen's connect completes in the background, so the test waits for the service to
        // report it.
        assertTrue(host.idleUntil { host.service.get().isPrinterConnected })
        val status = status()
        assertTrue(status.getBoolean("connected"))
        assertEquals("bt", status.getString("tipo"))
        assertEquals(200, http("POST", "/print", "hola").first)
        assertTrue(host.idleUntil { printed.size() >= hola.size })
        assertArrayEquals(hola, printed.toByteArray())
    }

    @Test fun printToNetworkPrinterConnectedFromTheScreen() = Listener().use { printer ->
        val v = host.screen.get().views()
        v.etNetworkIp.setText("127.0.0.1")
        v.etNetworkPort.setText(printer.port.toString())
        v.btnConnectNetwork.performClick()
        assertTrue(host.idleUntil { host.service.get().isNetworkPrinterConnected })
        val status = status()
        assertEquals("red", status.getString("tipo"))
        assertEquals("127.0.0.1:${printer.port}", status.getString("target"))
        assertEquals(200, http("POST", "/print", "hola").first)
        assertTrue(host.idleUntil { printer.bytes().size >= hola.size })
        assertArrayEquals(hola, printer.bytes())
    }

    @Test fun printAfterServerRestart() {
        http("POST", "/connect", PRINTER_MAC)
        val v = host.screen.get().views()
        // Stopping and starting the server from the screen keeps the printer; a print after the
        // restart still reaches it.
        v.btnStopServer.performClick()
        v.btnStartServer.performClick()
        assertEquals(200, http("POST", "/print", "hola").first)
        assertTrue(host.idleUntil { printed.size() >= hola.size })
        assertArrayEquals(hola, printed.toByteArray())
    }

    /** POST /print "hola" as a page in the browser at [origin] sends it; the answer's status line. */
    private fun printFromPage(origin: String): String = Socket("127.0.0.1", 8080).use { s ->
        s.getOutputStream().write(("POST /print HTTP/1.1\r\nHost: 127.0.0.1:8080\r\nOrigin: $origin\r\n" +
            "Content-Type: text/plain\r\nContent-Length: 4\r\nConnection: close\r\n\r\nhola").toByteArray())
        // Only the first line, the status line, is read.
        s.getInputStream().bufferedReader().readLine()
    }

    @Test fun onlyTheServersOwnPagePrintsFromTheBrowser() {
        http("POST", "/connect", PRINTER_MAC)
        // The request from another origin is refused with 403, so only the one from the server's
        // own origin prints, and printed holds hola once.
        assertTrue(printFromPage("http://example.com").startsWith("HTTP/1.1 403"))
        assertTrue(printFromPage("http://127.0.0.1:8080").startsWith("HTTP/1.1 200"))
        assertTrue(host.idleUntil { printed.size() >= hola.size })
        assertArrayEquals(hola, printed.toByteArray())
    }

    @Test fun printWithoutPrinterOrBody() {
        // 503 while no printer is connected; once one is, a blank body gets 400.
        assertEquals(503, http("POST", "/print", "hola").first)
        http("POST", "/connect", PRINTER_MAC)
        assertEquals(400, http("POST", "/print", " ").first)
    }

    @Test fun badRequestsTestPageCorsAndUnknownPaths() {
        // An empty body, JSON with neither mac nor ip, and a blank ip all get 400.
        assertEquals(400, http("POST", "/connect", "").first)
        assertEquals(400, http("POST", "/connect", """{"nombre":"x"}""").first)
        assertEquals(400, http("POST", "/connect", """{"ip":" "}""").first)

        val (code, page) = http("GET", "/test")
        assertEquals(200, code)
        // The test page posts to /print by a relative path, so from the server's own origin.
        assertTrue(page.contains("fetch('/print'"))

        val preflight = URL("http://127.0.0.1:8080/print").openConnection() as HttpURLConnection
        preflight.requestMethod = "OPTIONS"
        assertEquals(200, preflight.responseCode)
        // The preflight names only the server's own origin.
        assertEquals("http://127.0.0.1:8080", preflight.getHeaderField("Access-Control-Allow-Origin"))
        assertEquals("GET, POST, OPTIONS", preflight.getHeaderField("Access-Control-Allow-Methods"))

        // Known paths used with a method they do not serve answer 404.
        assertEquals(404, http("GET", "/print").first)
        assertEquals(404, http("DELETE", "/status").first)
    }
}
