/*
 * Wraps the owner-side handoff REST calls, each authenticated with the WebView cookie stored for
 * serverBaseUrl. Every public method goes through requestEnvelope, which opens an https
 * connection, writes a JSON body for POSTs, turns 401 and 409 into dedicated exceptions and
 * returns the "data" object of a reply whose "success" is true. The public methods then parse
 * fields from that object. Calls block, with both connect and read timeouts set to timeoutMillis.
 */
package com.ralretix.ownerapp.sip

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * 서버 REST 클라이언트. WebView CookieManager의 세션 쿠키를 그대로 전달한다.
 */
class HandoffApiClient(
    private val serverBaseUrl: String,
    private val timeoutMillis: Int = 5000,
) {
    /**
     * Returns null when data has no "handoff" object, which also covers the empty object
     * requestEnvelope falls back to.
     */
    fun fetchPendingHandoff(): Handoff? {
        val data = requestEnvelope("GET", "/api/owner/handoffs/pending")
        val obj = data.optJSONObject("handoff") ?: return null
        return parseHandoff(obj)
    }

    /**
     * Unlike the pending fetch, a missing "handoff" or "sip" object throws JSONException here.
     */
    fun answer(handoffId: String): AnswerResult {
        val data = requestEnvelope("POST", "/api/owner/handoffs/${urlEncode(handoffId)}/answer")
        val handoff = parseHandoff(data.getJSONObject("handoff"))
        val sip = parseSipCredentials(data.getJSONObject("sip"))
        return AnswerResult(handoff, sip)
    }

    fun decline(handoffId: String, reason: String? = null): Handoff {
        // A null reason sends an empty object, so the field is left out rather than sent as null.
        val body = if (reason != null) JSONObject().put("reason", reason).toString() else "{}"
        val data = requestEnvelope("POST", "/api/owner/handoffs/${urlEncode(handoffId)}/decline", body)
        return parseHandoff(data.getJSONObject("handoff"))
    }

    fun ringAck(handoffId: String): Handoff {
        val data = requestEnvelope("POST", "/api/owner/handoffs/${urlEncode(handoffId)}/ring-ack")
        return parseHandoff(data.getJSONObject("handoff"))
    }

    fun registerDevice(fcmToken: String, deviceId: String, deviceName: String) {
        val body = JSONObject()
            .put("fcmToken", fcmToken)
            .put("platform", "android")
            .put("supportsRingAck", true)
            .put("deviceId", deviceId)
            .put("deviceName", deviceName)
            .toString()
        // The returned data is discarded; only the exceptions thrown by requestEnvelope reach the
        // caller.
        requestEnvelope("POST", "/api/owner/devices", body)
    }

    /** WebView가 도메인에 로그인한 적 있으면 true. 없으면 도메인 호출이 실패한다. */
    fun hasSessionCookie(): Boolean = !cookieHeader().isNullOrBlank()

    fun sessionFingerprint(): String? = fingerprintSession(cookieHeader())

    private fun cookieHeader(): String? =
        CookieManager.getInstance().getCookie(serverBaseUrl)

    private fun requestEnvelope(method: String, path: String, body: String = "{}"): JSONObject {
        // A missing cookie fails before any connection is opened.
        val cookie = cookieHeader() ?: throw HandoffUnauthenticatedException()
        val connection = (endpoint(path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = timeoutMillis
            readTimeout = timeoutMillis
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cookie", cookie)
            if (method == "POST") {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }

        try {
            if (method == "POST") {
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(Charsets.UTF_8))
                }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null, so text falls back to an empty string; the body is read
            // before the status checks so error messages can be pulled from it.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status == 401) throw HandoffUnauthenticatedException()
            if (status == 409) {
                throw HandoffConflictException(errorMessage(text) ?: "이미 처리된 전화예요.")
            }
            if (status !in 200..299) {
                throw IllegalStateException("HTTP $status ${text.take(200)}")
            }
            // An empty or non-JSON 2xx body throws JSONException here.
            val payload = JSONObject(text)
            if (!payload.optBoolean("success", false)) {
                throw IllegalStateException(errorMessage(text) ?: "요청이 실패했어요.")
            }
            // A successful reply with no "data" object yields an empty object, so callers see
            // missing fields rather than null.
            return payload.optJSONObject("data") ?: JSONObject()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Any parse failure or blank message gives null, letting the caller substitute its own
     * fallback text.
     */
    private fun errorMessage(body: String): String? = try {
        JSONObject(body).optJSONObject("error")?.optString("message")?.ifBlank { null }
    } catch (_: Throwable) { null }

    private fun endpoint(path: String): URL {
        val base = serverBaseUrl.trim().trimEnd('/')
        require(base.startsWith("https://")) { "서버 URL은 https:// 로 시작해야 합니다." }
        return URL("$base$path")
    }

    /**
     * Encoding keeps an id that contains '/' inside one path segment, e.g. "a/b" becomes "a%2Fb".
     */
    private fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
