/*
 * Checks printer and shell rules that need no launched activity. These cover the job ledgers, the
 * job processor's claim and write failure paths, the reconnect backoff schedule, printer error
 * texts and the cellular check for LAN printers. They also cover ticket text layout, raster and
 * cut bytes, web asset routing, handoff pushes, SIP addresses, invite code replies, the sideload
 * update decision and the handoff client's URL check. Most tests call functions with fixed inputs
 * and compare results. The processor test goes through the stub backend that Host.backend() sets
 * up, and the last test logs in through Host first.
 */
package com.ralretix.ownerapp

import com.ralretix.ownerapp.printer.BackoffPolicy
import com.ralretix.ownerapp.printer.CutMode
import com.ralretix.ownerapp.printer.EscPosImageEncoder
import com.ralretix.ownerapp.printer.InMemoryPrintJobLedger
import com.ralretix.ownerapp.printer.NetworkPreflight
import com.ralretix.ownerapp.printer.OrderTicket
import com.ralretix.ownerapp.printer.OrderTicketItem
import com.ralretix.ownerapp.printer.PrintJobProcessor
import com.ralretix.ownerapp.printer.PrinterConnectionError
import com.ralretix.ownerapp.printer.PrinterJobApiClient
import com.ralretix.ownerapp.printer.SharedPreferencesPrintJobLedger
import com.ralretix.ownerapp.printer.TicketTextRenderer
import com.ralretix.ownerapp.printer.UnknownAfterWriteException
import com.ralretix.ownerapp.sip.HandoffApiClient
import com.ralretix.ownerapp.sip.HandoffStatePayload
import com.ralretix.ownerapp.sip.SipCredentials
import com.ralretix.ownerapp.sip.bridgeUri
import com.ralretix.ownerapp.sip.buildAor
import com.ralretix.ownerapp.sip.handoffFromFcmData
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun ledgersBlockReclaimingAndTrackPendingAcks() {
        for (ledger in listOf(InMemoryPrintJobLedger(), SharedPreferencesPrintJobLedger(Host.app))) {
            assertTrue(ledger.tryClaim("a"))
            assertFalse(ledger.tryClaim("a"))
            ledger.releaseClaim("a")
            assertTrue(ledger.tryClaim("a"))
            ledger.markPrintedLocal("a")
            ledger.markAckPending("a")
            ledger.releaseClaim("a")
            assertTrue(ledger.isPrintedLocal("a") && ledger.isAckPending("a"))
            assertEquals(setOf("a"), ledger.pendingAckIds())
            ledger.markAcked("a")
            assertEquals(emptySet<String>(), ledger.pendingAckIds())
            assertTrue(ledger.tryClaim("b"))
            ledger.markFailed("b")
            assertFalse(ledger.tryClaim("b"))
        }
    }

    @Test
    fun processorReleasesARefusedClaimAndReportsAnUnsureWrite() {
        val backend = Host.backend()
        val token = "token-rules"
        val api = PrinterJobApiClient("https://app.vendor.example", token)
        api.heartbeat("agent", "1", "127.0.0.1", 9100, "biz-2")
        val job = backend.queuePrintJob("biz-2", JSONObject().put("callId", "c-9"))
        // The backend refuses the next claim. The processor reports the call id as the last status
        // and releases its local claim, which tryClaim succeeding afterwards proves. The claim is
        // then released again so the next pass starts clean.
        backend.failNext("claim")
        val ledger = InMemoryPrintJobLedger()
        val statuses = mutableListOf<String>()
        val written = mutableListOf<ByteArray>()
        PrintJobProcessor(ledger, api, { byteArrayOf(1) }, { written += it }, { statuses += it }).processOnce()
        assertEquals("서버 claim 실패: c-9", statuses.last())
        assertTrue(ledger.tryClaim(job))
        ledger.releaseClaim(job)

        // This pass gets past the claim, but its writer throws UnknownAfterWriteException. The job
        // is reported unknown_after_write with the exception message as its error, and the local
        // claim stays taken, so tryClaim refuses the job.
        PrintJobProcessor(ledger, api, { byteArrayOf(1) }, { throw UnknownAfterWriteException("끊김") }, { statuses += it })
            .processOnce()
        assertEquals("unknown_after_write", backend.printJobs.getValue(job).state)
        assertEquals("끊김", backend.printJobs.getValue(job).error)
        assertFalse(ledger.tryClaim(job))
        // written stays empty: the first pass never reached its writer, and the second writer
        // threw instead of appending.
        assertTrue(written.isEmpty())
    }

    @Test
    fun backoffFollowsTheScheduleAndStaysAtItsLastStep() {
        val backoff = BackoffPolicy()
        // Indexes below zero act as zero, and indexes past the last step keep the last delay: -1
        // and 0 give 5 s, 1 gives 15 s, 3 and 9 give 300 s.
        assertEquals(listOf(5_000L, 5_000L, 15_000L, 300_000L, 300_000L),
            listOf(-1, 0, 1, 3, 9).map(backoff::delayMillisForConnectFailure))
    }

    @Test
    fun connectionErrorsAreNamedFromTheirRootCause() {
        // The refused connect is wrapped in a RuntimeException, so the closed-port text shows the
        // message is chosen from the root cause. A timeout and an unknown host each get their own
        // text. Any other exception falls back to the address plus its own message.
        val wrapped = RuntimeException("wrapper", ConnectException("Connection refused"))
        assertTrue(PrinterConnectionError.message("10.0.0.9", 9100, wrapped).startsWith("해당 IP(10.0.0.9)는 응답하지만 9100 포트가 닫혀 있어요."))
        assertTrue(PrinterConnectionError.message("10.0.0.9", 9100, SocketTimeoutException("connect timed out"))
            .startsWith("10.0.0.9:9100 응답이 시간 안에 오지 않았어요."))
        assertTrue(PrinterConnectionError.message("printer", 9100, UnknownHostException("printer"))
            .startsWith("프린터 IP/주소를 찾지 못했어요."))
        assertEquals("프린터 연결 실패(10.0.0.9:9100): boom", PrinterConnectionError.message("10.0.0.9", 9100, IllegalStateException("boom")))
    }

    @Test
    fun cellularDataBlocksOnlyPrivateLanPrinters() {
        assertTrue(NetworkPreflight.cellularLanBlockMessage("192.168.0.50", NetworkPreflight.Transport.CELLULAR)!!.contains("192.168.0.50"))
        assertNull(NetworkPreflight.cellularLanBlockMessage("172.32.0.1", NetworkPreflight.Transport.CELLULAR))
        assertNull(NetworkPreflight.cellularLanBlockMessage("10.0.0.5", NetworkPreflight.Transport.WIFI))
    }

    @Test
    fun ticketTextWrapsItemsAndKeepsHeaderLinesToOneLine() {
        // The shop name is too long for a line, and the item name is 25 characters. Every line
        // must fit MAX_LINE_PX by the renderer's own width estimate. The shop keeps one labelled
        // line. The item wraps with its number on the first line and its quantity on the last.
        // summary is not printed, and callbackNeeded adds a closing line.
        val text = TicketTextRenderer().render(
            OrderTicket("c", "order", "주문", "아주아주아주아주아주아주긴이름의식당입니다", "", "",
                listOf(OrderTicketItem("가".repeat(25), 1, "")), summary = "안 보임", callbackNeeded = true),
        )
        val lines = text.lines()
        assertTrue(lines.all { TicketTextRenderer.estimatedWidthPx(it) <= TicketTextRenderer.MAX_LINE_PX })
        assertEquals(1, lines.count { it.startsWith("매장: ") })
        assertTrue(lines.any { it.startsWith("1. 가") } && lines.any { it.endsWith("가 x1") })
        assertFalse(text.contains("안 보임"))
        assertTrue(lines.last().trim() == "전화번호 크게 확인")
    }

    @Test
    fun rasterBandsCarryTheirHeadersAndCutsTheirCommands() {
        // Nine pixels round up to two bytes per row. Three rows in bands of two give two bands.
        // Each band is led by the same four bytes, then the byte width 2 and the band's row count
        // (2, then 1), each as two low-first bytes. Pixel 0 sets the top bit of the first row's
        // first byte. Pixel 26, the ninth pixel of the third row, sets the top bit of that row's
        // second byte.
        val raster = EscPosImageEncoder.encodeMonochromeRaster(9, 3, BooleanArray(27) { it == 0 || it == 26 }, bandRows = 2)
        assertArrayEquals(
            byteArrayOf(0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, 0x80.toByte(), 0, 0, 0, 0x1D, 0x76, 0x30, 0, 2, 0, 1, 0, 0, 0x80.toByte()),
            raster,
        )
        // A full cut is three bytes, and NONE sends nothing at all.
        assertArrayEquals(byteArrayOf(0x1D, 0x56, 0x00), EscPosImageEncoder.cut(CutMode.FULL))
        assertEquals(0, EscPosImageEncoder.cut(CutMode.NONE).size)
    }

    @Test
    fun webAssetRulesMatchHostsPathsAndTypes() {
        // Host matching ignores case and accepts kakao.com and a subdomain, but not a host that
        // only starts with it, nor null. Asset paths drop the leading slash and the query, and a
        // trailing slash maps to index.html. The MIME type comes from the extension in any case,
        // and a PNG gets no charset.
        assertTrue(WebAssetResolver.isKakaoAuthHost("KAUTH.kakao.com") && WebAssetResolver.isKakaoAuthHost("kakao.com"))
        assertFalse(WebAssetResolver.isKakaoAuthHost("kakao.com.example.org") || WebAssetResolver.isKakaoAuthHost(null))
        assertEquals("user/app.js", WebAssetResolver.assetPathFor("/user/app.js?v=2"))
        assertEquals("user/index.html", WebAssetResolver.assetPathFor("/user/"))
        assertEquals("image/webp", WebAssetResolver.mimeTypeFor("user/a.WEBP"))
        assertNull(WebAssetResolver.charsetFor("user/a.png"))
    }

    @Test
    fun handoffPushesAndSipAddressesFollowTheirDefaults() {
        // A blank handoffId yields no handoff. Missing fields take defaults (ringing, 20 s), and a
        // displayBullets value that is not JSON gives an empty list. isVip is read regardless of
        // case, and with no name callerName falls back to the number.
        assertNull(handoffFromFcmData(mapOf("handoffId" to " ")))
        val pushed = handoffFromFcmData(mapOf("handoffId" to "h1", "displayBullets" to "not json", "isVip" to "TRUE"))!!
        assertEquals("ringing", pushed.state)
        assertEquals(20, pushed.ringTimeoutSeconds)
        assertTrue(pushed.displayBullets.isEmpty() && pushed.isVip)
        assertEquals("010", pushed.copy(callerNumber = "010").callerName())

        // With udp, both the AOR and the outbound proxy carry the transport, and srtp with mode
        // dtls gives mediaenc=dtls_srtp. A blank transport becomes tls. With tcp and srtp off, the
        // AOR carries mediaenc=srtp-mand. The bridge URI is bridge- plus the token at the domain
        // over tls.
        val udp = SipCredentials("d", "s", "udp", "u", "p", "", srtp = true, srtpMode = "dtls", bridgeToken = "t")
        assertEquals("<sip:u@d;transport=udp>;auth_pass=p;outbound=\"sip:s;transport=udp\";mediaenc=dtls_srtp;" +
            "audio_codecs=opus/48000/2,PCMU/8000;regint=300;answermode=manual", buildAor(udp))
        assertTrue(buildAor(udp.copy(transport = "", srtp = false)).contains(";transport=tls>") )
        assertTrue(buildAor(udp.copy(transport = "tcp", srtp = false)).contains(";mediaenc=srtp-mand;regint"))
        assertEquals("sip:bridge-t@d;transport=tls", bridgeUri(udp.copy(transport = "")))

        // A null state serializes with phase ended.
        assertEquals("ended", HandoffStatePayload.toJson(null).getString("phase"))
    }

    @Test
    fun inviteAndUpdateAndServerClientRules() {
        // Only a 200 whose data says valid is accepted. A 500 is rejected with the generic text
        // even when the body says valid, and so is a 400 whose error message is blank. A connect
        // that fails outright gives the server-unreachable text.
        val accepted = """{"success":true,"data":{"valid":true}}"""
        assertEquals(InviteVerification.Accepted, InviteCodeClient.parseResponse(200, accepted))
        val generic = "초대코드를 확인할 수 없습니다. 잠시 후 다시 시도해주세요."
        assertEquals(InviteVerification.Rejected(generic), InviteCodeClient.parseResponse(500, accepted))
        assertEquals(InviteVerification.Rejected(generic), InviteCodeClient.parseResponse(400, """{"error":{"message":" "}}"""))
        assertEquals(InviteVerification.Rejected("서버에 연결할 수 없습니다. 잠시 후 다시 시도해주세요."),
            InviteCodeClient("https://127.0.0.1:1").verify("X"))

        // With 19, 21 and 20 the update shows and is mandatory; with 19, 19 and 0 nothing shows.
        assertEquals(SideloadUpdateDecision(show = true, mandatory = true), AppUpdateController.decideSideloadUpdate(19, 21, 20))
        assertEquals(SideloadUpdateDecision(show = false, mandatory = false), AppUpdateController.decideSideloadUpdate(19, 19, 0))

        // After logIn, a handoff client built on an http URL fails with IllegalArgumentException,
        // which runCatching captures so its type can be checked.
        Host.logIn()
        val error = runCatching { HandoffApiClient("http://app.vendor.example").fetchPendingHandoff() }.exceptionOrNull()
        assertTrue(error is IllegalArgumentException)
    }
}
