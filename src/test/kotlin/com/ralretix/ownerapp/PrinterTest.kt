/*
 * Drives the printer bridge that the activity's WebView exposes as RalretixPrinter against a stub
 * backend and a stub TCP printer on loopback. The bridge also reaches the polling service and job
 * processor behind it. Each test starts from a launched activity whose page is set by pageOn, so
 * bridge calls pass the origin check. Every answer is a JSON string read through reply. A save
 * stores the server, business, printer address and polling flag, and asks Android to start the
 * polling service. The tests take that start intent from the application shadow and run it by hand
 * with runService. Job states and errors are read from the backend's printJobs, and printed bytes
 * from the stub printer's received list.
 */
package com.ralretix.ownerapp

import android.content.Intent
import android.provider.Settings
import com.ralretix.ownerapp.Host.app
import com.ralretix.ownerapp.Host.pageOn
import com.ralretix.ownerapp.Host.webOf
import com.ralretix.ownerapp.printer.PrintJobProcessor
import com.ralretix.ownerapp.printer.PrinterJobApiClient
import com.ralretix.ownerapp.printer.PrinterPayloads
import com.ralretix.ownerapp.printer.PrinterPollingService
import com.ralretix.ownerapp.printer.SharedPreferencesPrintJobLedger
import com.ralretix.ownerapp.printer.TcpPrinterClient
import com.ralretix.ownerapp.printer.parseOrderTicketPayload
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.printer.StubPrinter

@RunWith(RobolectricTestRunner::class)
class PrinterTest {
    /**
     * Field initializers run top to bottom, so the backend exists before the activity below is
     * launched. The tests queue jobs on it and read each job's state and error back from
     * printJobs.
     */
    private val backend = Host.backend()
    /**
     * Its port feeds every save and direct print call. The tests read received as a list of byte
     * arrays and expect one entry per ticket that reached it.
     */
    private val printer = StubPrinter()
    // Bound but not listening: a connect to its port is refused, and no other socket takes the port.
    private val closedPort = Socket().apply { bind(InetSocketAddress("127.0.0.1", 0)) }
    /**
     * Launched only after the backend and printer exist. get() yields the activity itself.
     */
    private val activity = Host.launchApp().get()
    /**
     * The object registered on the WebView under RalretixPrinter is cast to PrinterBridge, so its
     * methods can be called directly without a page script.
     */
    private val bridge = shadowOf(webOf(activity)).getJavascriptInterface("RalretixPrinter") as PrinterBridge
    /**
     * One order ticket with one item. It serves as the payload of every queued job and, in the
     * polling test, as the source of the exact bytes the printer must receive.
     */
    private val ticket = JSONObject()
        .put("callId", "call-42").put("ticketType", "order").put("title", "전화 주문")
        .put("businessName", "예시식당").put("calledAtText", "12:30").put("callerNumber", "010-1234-5678")
        .put("items", JSONArray().put(JSONObject().put("name", "김밥").put("quantity", 2).put("note", "단무지 빼고")))

    init {
        // Puts the WebView on the app page before any test body runs. The config test later moves
        // it to another host to show that bridge calls are then refused.
        pageOn(webOf(activity))
    }

    /**
     * Closes both sockets and the launched apps after every test, so ports and app state do not
     * carry into the next test.
     */
    @After
    fun close() {
        printer.close()
        closedPort.close()
        Host.closeApps()
    }

    /**
     * Every bridge method returns a JSON string; parsing it lets fields such as message, success
     * and tokenPresent be read.
     */
    private fun reply(json: String) = JSONObject(json)

    /**
     * The URL is given with a trailing slash, and the config test shows the saved serverUrl comes
     * back without it. The port defaults to the stub printer and is overridden with the refused
     * port to force a connect failure.
     */
    private fun save(pollingEnabled: Boolean, port: Int = printer.port) =
        reply(bridge.saveConfig("https://app.vendor.example/", "biz-1", "127.0.0.1", port, pollingEnabled))

    /**
     * Builds and starts the polling service with the intent the bridge asked Android to start,
     * then hands the condition to Host.await. destroy runs in finally, so the service is torn down
     * whether the wait ends normally or by an exception.
     */
    private fun runService(intent: Intent, until: () -> Boolean) {
        val service = Robolectric.buildService(PrinterPollingService::class.java, intent).create().startCommand(0, 1)
        try {
            Host.await("printer agent", until)
        } finally {
            service.destroy()
        }
    }

    @Test
    fun configStateSaveValidationStartStopAndOneShot() {
        // Before any save, the state reports the built-in server, port 9100 and no token.
        val initial = reply(bridge.getState())
        assertEquals("https://app.orderdesk.example", initial.getString("serverUrl"))
        assertEquals(9100, initial.getInt("printerPort"))
        assertFalse(initial.getBoolean("tokenPresent"))

        // Each expected message maps to a save that must fail: an http URL, a blank business id,
        // an empty IP, and port 0.
        val invalid = mapOf(
            "서버 주소가 올바르지 않아요." to bridge.saveConfig("http://app.vendor.example", "biz-1", "127.0.0.1", 9100, true),
            "매장 정보를 확인하지 못했어요. 다시 로그인해주세요." to bridge.saveConfig("https://app.vendor.example", " ", "127.0.0.1", 9100, true),
            "프린터 IP를 입력해주세요." to bridge.saveConfig("https://app.vendor.example", "biz-1", "", 9100, true),
            "프린터 포트를 확인해주세요." to bridge.saveConfig("https://app.vendor.example", "biz-1", "127.0.0.1", 0, true),
        )
        for ((message, json) in invalid) {
            assertEquals(message, reply(json).getString("message"))
            assertFalse(reply(json).getBoolean("success"))
        }
        // None of the rejected saves may have asked for a service start.
        assertEquals(null, shadowOf(app).nextStartedService)

        val saved = save(pollingEnabled = true)
        assertEquals("saved", saved.getString("message"))
        assertEquals("https://app.vendor.example", saved.getString("serverUrl"))
        assertTrue(saved.getBoolean("tokenPresent"))
        // The extra is read with default true, so a missing extra fails the check just as a true
        // one would; a polling save must start the service with the extra set to false.
        assertFalse(shadowOf(app).nextStartedService.getBooleanExtra(PrinterPollingService.EXTRA_ONE_SHOT_PRINT, true))
        // startService and stopService each leave a start or stop request naming the polling
        // service component.
        assertEquals("started", reply(bridge.startService()).getString("message"))
        assertEquals(PrinterPollingService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals("stopped", reply(bridge.stopService()).getString("message"))
        assertEquals(PrinterPollingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)

        // A one-shot session reports pollingEnabled true and starts the service with the one-shot
        // extra. Here the default is false, so a missing extra fails.
        val oneShot = reply(bridge.startOneShotPrintSession("https://app.vendor.example", "biz-1", "127.0.0.1", printer.port))
        assertEquals("one_shot_started", oneShot.getString("message"))
        assertTrue(oneShot.getBoolean("pollingEnabled"))
        assertTrue(shadowOf(app).nextStartedService.getBooleanExtra(PrinterPollingService.EXTRA_ONE_SHOT_PRINT, false))

        // With the page on another host, even a read-only call answers blocked_origin.
        pageOn(webOf(activity), "example.org")
        assertEquals("blocked_origin", reply(bridge.getState()).getString("message"))
    }

    @Test
    fun connectionScanSamplePrintSoundAndBatteryChecks() {
        assertEquals("connected", reply(bridge.testConnection("127.0.0.1", printer.port)).getString("message"))
        val closed = closedPort.localPort
        // The bound but unlistened port refuses the connect. The message names the IP as answering
        // and that port as closed.
        val refused = reply(bridge.testConnection("127.0.0.1", closed))
        assertFalse(refused.getBoolean("success"))
        assertTrue(refused.getString("message").startsWith("해당 IP(127.0.0.1)는 응답하지만 $closed 포트가 닫혀 있어요."))

        val scan = reply(bridge.scanPrinterPort("127.0.0.1", printer.port))
        assertEquals("found", scan.getString("message"))
        assertEquals("127.0.0.1", scan.getJSONArray("candidates").getString(0))

        // An empty last argument still prints. The test waits until the stub has bytes before
        // reading the single ticket.
        assertEquals("printed", reply(bridge.printSample("127.0.0.1", printer.port, "")).getString("message"))
        Host.await("sample at the printer") { printer.received.isNotEmpty() }
        val bytes = printer.received.single()
        // Only the first eight and last six bytes are fixed. Some byte between offset 12 and the
        // trailer must be nonzero, so a blank image fails.
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00, 72, 0), bytes.copyOfRange(0, 8))
        assertTrue("ink on the ticket", bytes.copyOfRange(12, bytes.size - 6).any { it != 0.toByte() })
        assertArrayEquals(byteArrayOf(0x1B, 0x64, 4, 0x1D, 0x56, 0x01), bytes.copyOfRange(bytes.size - 6, bytes.size))

        // Robolectric's media player needs media info for a data source. This gives every source a
        // 1000 ms duration and no preparation delay, so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        assertEquals("played", reply(bridge.playSampleNotification("order")).getString("message"))
        // Only known notification kinds play; menu is answered with a message rather than played.
        assertEquals("알 수 없는 알림 종류예요.", reply(bridge.playSampleNotification("menu")).getString("message"))

        // The battery call starts the system request to ignore battery optimizations from the
        // activity.
        assertEquals("opened", reply(bridge.openBatterySettings()).getString("message"))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun pollingPrintsAQueuedJobAndReportsAFailedPrinter() {
        // The save leaves the service start intent that runService then runs.
        save(pollingEnabled = true)
        val job = backend.queuePrintJob("biz-1", ticket)
        runService(shadowOf(app).nextStartedService) { backend.printJobs.getValue(job).state == "printed" }
        // The printer must receive exactly the bytes koreanBill renders for the parsed ticket,
        // nothing more or less.
        val expected = PrinterPayloads.koreanBill(parseOrderTicketPayload(ticket))
        assertArrayEquals(expected, printer.received.single())

        val closed = closedPort.localPort
        // Re-saving with the refused port points the next service run at it. The job must end
        // failed_before_write with the closed-port text, and the printer still holds only the
        // first job's ticket.
        save(pollingEnabled = true, port = closed)
        val failed = backend.queuePrintJob("biz-1", ticket)
        runService(shadowOf(app).nextStartedService) { backend.printJobs.getValue(failed).state == "failed_before_write" }
        assertTrue(backend.printJobs.getValue(failed).error.contains("포트가 닫혀 있어요"))
        assertEquals(1, printer.received.size)
    }

    @Test
    fun oneShotWindowPrintsOneJob() {
        // Two jobs are queued before the session opens. The window prints the first one and leaves
        // the second pending, and the printer gets one ticket.
        val jobs = listOf(backend.queuePrintJob("biz-1", ticket), backend.queuePrintJob("biz-1", ticket))
        bridge.startOneShotPrintSession("https://app.vendor.example", "biz-1", "127.0.0.1", printer.port)
        runService(shadowOf(app).nextStartedService) { backend.printJobs.getValue(jobs[0]).state == "printed" }
        assertEquals("pending", backend.printJobs.getValue(jobs[1]).state)
        assertEquals(1, printer.received.size)
    }

    @Test
    fun failedWriteOkIsRetriedWithoutPrintingTwice() {
        save(pollingEnabled = true)
        // The token stored by the save is read back from the printer preferences to build a
        // separate API client.
        val prefs = app.getSharedPreferences("printer", android.content.Context.MODE_PRIVATE)
        val api = PrinterJobApiClient("https://app.vendor.example", prefs.getString("token", "")!!)
        // A heartbeat reports the printer address for biz-1 before any job is processed.
        api.heartbeat("owner-app-android", "test", "127.0.0.1", printer.port, "biz-1")
        val job = backend.queuePrintJob("biz-1", ticket)
        // The processor is wired by hand with the persisted ledger, the koreanBill renderer and a
        // TCP writer to the stub, so processOnce can be stepped.
        val processor = PrintJobProcessor(
            SharedPreferencesPrintJobLedger(app), api, PrinterPayloads::koreanBill, TcpPrinterClient("127.0.0.1", printer.port)::write,
        )
        // The backend fails the next write-ok call. The first pass handles one job, but it stays
        // printing. The second pass handles none (returns 0) yet brings the job to printed, and
        // the stub still holds a single ticket.
        backend.failNext("write-ok")
        assertEquals(1, processor.processOnce())
        assertEquals("printing", backend.printJobs.getValue(job).state)
        assertEquals(0, processor.processOnce())
        assertEquals("printed", backend.printJobs.getValue(job).state)
        Host.await("printer") { printer.received.size == 1 }
    }
}
