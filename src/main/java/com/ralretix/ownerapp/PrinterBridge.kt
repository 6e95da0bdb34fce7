/*
 * Exposes printer setup and control to a WebView page through JavascriptInterface methods, each of
 * which returns a JSON string. Every exposed call passes through guarded, which refuses it unless
 * isAppOrigin holds, and then through result, which turns the block's JSONObject into a success
 * payload or any thrown exception into a failure payload. Connection settings are validated and
 * then written to private SharedPreferences, and getStateJson reads them back. Starting the
 * service, requesting permissions and opening settings screens are posted to the UI thread, while
 * connection tests, port scans and sample prints run directly on the calling thread.
 */
package com.ralretix.ownerapp

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import android.webkit.JavascriptInterface

import com.ralretix.ownerapp.printer.NetworkPreflight
import com.ralretix.ownerapp.printer.NotificationSoundPlayer
import com.ralretix.ownerapp.printer.OrderTicket
import com.ralretix.ownerapp.printer.OrderTicketItem
import com.ralretix.ownerapp.printer.PrinterPayloads
import com.ralretix.ownerapp.printer.PrinterPollingService
import com.ralretix.ownerapp.printer.TcpPortScanner
import com.ralretix.ownerapp.printer.TcpPrinterClient

import java.security.SecureRandom

import org.json.JSONArray
import org.json.JSONObject

/**
 * isAppOrigin is evaluated again on every bridge call, so an origin change after a navigation is
 * seen by the next call.
 */
class PrinterBridge(
    private val activity: Activity,
    private val isAppOrigin: () -> Boolean,
) {
    private val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * A single player instance is kept for the bridge's lifetime and reused for every sample
     * sound.
     */
    private val soundPlayer = NotificationSoundPlayer(activity)

    @JavascriptInterface
    fun getState(): String = guarded {
        getStateJson()
    }

    @JavascriptInterface
    fun saveConfig(
        serverUrl: String,
        businessId: String,
        printerHost: String,
        printerPort: Int,
        pollingEnabled: Boolean,
    ): String = guarded {
        // The config is saved before the service starts, so the service is launched only after the
        // new values are in place, and the returned state reflects the new values.
        saveConnectionConfig(serverUrl, businessId, printerHost, printerPort, pollingEnabled)
        startServiceInternal()
        getStateJson().put("message", "saved")
    }

    @JavascriptInterface
    fun startService(): String = guarded {
        startServiceInternal()
        getStateJson().put("message", "started")
    }

    @JavascriptInterface
    fun stopService(): String = guarded {
        activity.stopService(Intent(activity, PrinterPollingService::class.java))
        getStateJson().put("message", "stopped")
    }

    @JavascriptInterface
    fun startOneShotPrintSession(serverUrl: String, businessId: String, printerHost: String, printerPort: Int): String = guarded {
        // The stored polling flag is passed back in, so a one-shot session never changes whether
        // polling is enabled. If no flag is stored, it is saved as false.
        saveConnectionConfig(serverUrl, businessId, printerHost, printerPort, prefs.getBoolean(PREF_POLLING_ENABLED, false))
        startServiceInternal(oneShotPrint = true)
        getStateJson().put("message", "one_shot_started")
    }

    @JavascriptInterface
    fun testConnection(printerHost: String, printerPort: Int): String = guarded {
        val host = printerHost.trim()
        require(host.isNotBlank()) { "프린터 IP를 입력해주세요." }
        require(printerPort in 1..65535) { "프린터 포트를 확인해주세요." }
        // A non-null block message is thrown so that result returns it as the failure message, and
        // no socket is opened.
        NetworkPreflight.cellularLanBlockMessage(activity, host)?.let { throw IllegalStateException(it) }
        TcpPrinterClient(host, printerPort).testConnection()
        JSONObject()
            .put("printerHost", host)
            .put("printerPort", printerPort)
            .put("message", "connected")
    }

    @JavascriptInterface
    fun scanPrinterPort(seedHost: String, printerPort: Int): String = guarded {
        require(printerPort in 1..65535) { "프린터 포트를 확인해주세요." }
        // seedHost is only trimmed, not checked for blank, so how an empty seed is handled depends
        // on the scanner.
        val candidates = TcpPortScanner.scanOpenHosts(seedHost.trim(), printerPort)
        JSONObject()
            .put("printerPort", printerPort)
            .put("candidates", JSONArray(candidates))
            .put("message", if (candidates.isEmpty()) "not_found" else "found")
    }

    @JavascriptInterface
    fun printSample(printerHost: String, printerPort: Int, businessName: String): String = guarded {
        val host = printerHost.trim()
        require(host.isNotBlank()) { "프린터 IP를 입력해주세요." }
        require(printerPort in 1..65535) { "프린터 포트를 확인해주세요." }
        NetworkPreflight.cellularLanBlockMessage(activity, host)?.let { throw IllegalStateException(it) }
        // A blank business name falls back to a fixed name, so the sample ticket never prints an
        // empty header.
        val sampleTicket = sampleTicket(businessName.ifBlank { "Orderdesk" })
        TcpPrinterClient(host, printerPort).write(PrinterPayloads.koreanBill(sampleTicket))
        JSONObject().put("printerHost", host).put("printerPort", printerPort).put("message", "printed")
    }

    @JavascriptInterface
    fun playSampleNotification(ticketType: String): String = guarded {
        val type = ticketType.trim()
        // Unknown types are rejected before anything plays, so the page gets a failure message
        // instead of silence.
        require(NotificationSoundPlayer.resourceFor(type) != null) { "알 수 없는 알림 종류예요." }
        soundPlayer.play(type)
        JSONObject().put("ticketType", type).put("message", "played")
    }

    @JavascriptInterface
    fun openBatterySettings(): String = guarded {
        activity.runOnUiThread {
            val packageName = activity.packageName
            // If the app is not yet exempt from battery optimization, the exemption request screen
            // is opened. Otherwise the app's details page is shown.
            val intent = if (!activity.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)) {
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:$packageName")
                }
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$packageName")
                }
            }
            try {
                activity.startActivity(intent)
            } catch (_: ActivityNotFoundException) {
                activity.startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        }
        // "opened" is returned as soon as the work is posted, before the settings screen actually
        // appears.
        JSONObject().put("message", "opened")
    }

    private fun saveConnectionConfig(
        serverUrl: String,
        businessId: String,
        printerHost: String,
        printerPort: Int,
        pollingEnabled: Boolean,
    ) {
        val normalizedServerUrl = serverUrl.trim().trimEnd('/')
        val normalizedBusinessId = businessId.trim()
        val normalizedPrinterHost = printerHost.trim()
        // All checks run before any write, so a rejected call leaves every stored value unchanged.
        // The require messages reach the page through result.
        require(normalizedServerUrl.startsWith("https://")) { "서버 주소가 올바르지 않아요." }
        require(normalizedBusinessId.isNotBlank()) { "매장 정보를 확인하지 못했어요. 다시 로그인해주세요." }
        require(normalizedPrinterHost.isNotBlank()) { "프린터 IP를 입력해주세요." }
        require(printerPort in 1..65535) { "프린터 포트를 확인해주세요." }

        // An existing token is kept; a new one is only generated when none is stored yet.
        prefs.edit()
            .putString(PREF_SERVER_URL, normalizedServerUrl)
            .putString(PREF_BUSINESS_ID, normalizedBusinessId)
            .putString(PREF_PRINTER_HOST, normalizedPrinterHost)
            .putInt(PREF_PRINTER_PORT, printerPort)
            .putBoolean(PREF_POLLING_ENABLED, pollingEnabled)
            .putString(PREF_STATIONS_CLIENT_TOKEN, prefs.getString(PREF_STATIONS_CLIENT_TOKEN, "")?.takeIf { it.isNotBlank() } ?: generateToken())
            .apply()
    }

    /**
     * The permission request is not awaited, so the service is started whether or not
     * notifications end up being allowed.
     */
    private fun startServiceInternal(oneShotPrint: Boolean = false) {
        maybeRequestNotificationPermission()
        // Because this is posted to the UI thread, the caller's JSON reports success before
        // startForegroundService actually runs.
        activity.runOnUiThread {
            val intent = Intent(activity, PrinterPollingService::class.java)
            intent.putExtra(PrinterPollingService.EXTRA_ONE_SHOT_PRINT, oneShotPrint)
            activity.startForegroundService(intent)
        }
    }

    private fun maybeRequestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices and
        // already-granted cases return without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        activity.runOnUiThread {
            activity.requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                NOTIFICATION_PERMISSION_REQUEST,
            )
        }
    }

    /**
     * Unset values fall back to defaults without writing them. Only the token's presence is
     * reported, never its value.
     */
    private fun getStateJson(): JSONObject =
        JSONObject()
            .put("nativeAvailable", true)
            .put("serverUrl", prefs.getString(PREF_SERVER_URL, DEFAULT_SERVER_URL).orEmpty())
            .put("businessId", prefs.getString(PREF_BUSINESS_ID, "").orEmpty())
            .put("printerHost", prefs.getString(PREF_PRINTER_HOST, "").orEmpty())
            .put("printerPort", prefs.getInt(PREF_PRINTER_PORT, TcpPrinterClient.DEFAULT_PORT))
            .put("pollingEnabled", prefs.getBoolean(PREF_POLLING_ENABLED, false))
            .put("tokenPresent", !prefs.getString(PREF_STATIONS_CLIENT_TOKEN, "").isNullOrBlank())

    /**
     * A fixed two-item ticket lets a print test run without any server data.
     */
    private fun sampleTicket(businessName: String): OrderTicket =
        OrderTicket(
            "test-print",
            "order",
            "테스트 주문표",
            businessName,
            "방금 전",
            "010-1234-5678",
            listOf(
                OrderTicketItem("김밥", 2, "단무지 넉넉히"),
                OrderTicketItem("라면", 1, "덜 맵게"),
            ),
            "프린터 연결 확인용 테스트 주문표입니다.",
            "출력이 잘 보이면 설정이 완료된 상태예요.",
            false,
        )

    private fun result(block: () -> JSONObject): String =
        runCatching {
            // success is added after the block runs, so it sits beside whatever keys the block put
            // there.
            block().put("success", true).toString()
        }.getOrElse { error ->
            JSONObject()
                .put("success", false)
                .put("message", error.message ?: error.javaClass.simpleName)
                .toString()
        }

    // Calls from pages outside the app's own origin are refused.
    private fun guarded(block: () -> JSONObject): String =
        if (!isAppOrigin()) {
            JSONObject()
                .put("success", false)
                .put("message", "blocked_origin")
                .toString()
        } else {
            result(block)
        }

    /**
     * 32 random bytes are encoded as URL-safe Base64 with no padding and no line wrap, which gives
     * a 43-character token.
     */
    private fun generateToken(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    companion object {
        /**
         * Changing any of these key strings makes previously stored values unreadable and leads to
         * a new token being generated.
         */
        private const val PREFS_NAME = "printer"
        private const val PREF_SERVER_URL = "serverUrl"
        private const val PREF_BUSINESS_ID = "businessId"
        private const val PREF_PRINTER_HOST = "host"
        private const val PREF_PRINTER_PORT = "port"
        private const val PREF_POLLING_ENABLED = "pollingEnabled"
        private const val PREF_STATIONS_CLIENT_TOKEN = "token"
        /**
         * This is only a read fallback for getState. It is never written and does not pass the
         * https check in saveConnectionConfig unless the page sends it back.
         */
        private const val DEFAULT_SERVER_URL = "https://app.orderdesk.example"
        /**
         * This request code is passed to requestPermissions to identify the notification
         * permission request in the activity's result callback.
         */
        private const val NOTIFICATION_PERMISSION_REQUEST = 9101
    }
}
