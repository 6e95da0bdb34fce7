/*
 * Implements PrinterJobApi over HTTP with HttpURLConnection and org.json. heartbeat reports the
 * device and printer settings, fetchPendingJobs turns the server's item list into PrintJob values,
 * and the claim and mark calls post one event per job to a path built from the job id. Every call
 * goes through endpoint, which checks and joins the base URL, and then request, which opens, sends
 * and disconnects its own connection. The only shared state is the constructor values.
 */
package com.ralretix.ownerapp.printer

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class PrinterJobApiClient(
    private val serverBaseUrl: String,
    private val token: String,
    private val timeoutMillis: Int = 5000
) : PrinterJobApi {
    override fun heartbeat(
        deviceName: String,
        appVersion: String,
        printerHost: String,
        printerPort: Int,
        businessId: String?
    ) {
        val body = JSONObject()
            .put("deviceName", deviceName)
            .put("appVersion", appVersion)
            .put("printerHost", printerHost)
            .put("printerPort", printerPort)
        // A null or blank businessId leaves the key out of the body instead of sending it empty.
        if (!businessId.isNullOrBlank()) body.put("businessId", businessId)
        request("POST", endpoint("/api/printer/heartbeat"), body.toString())
    }

    override fun fetchPendingJobs(limit: Int): List<PrintJob> {
        val responseText = request("GET", endpoint("/api/printer/jobs/pending?limit=$limit"))
        val root = JSONObject(responseText)
        // A 2xx reply whose success flag is false or missing gives an empty list, not an error. A
        // body that is not a JSON object makes the JSONObject constructor throw.
        if (!root.optBoolean("success", false)) return emptyList()
        val items = root.optJSONObject("data")?.optJSONArray("items") ?: JSONArray()
        return buildList {
            for (i in 0 until items.length()) {
                // Entries that are not objects are skipped. parsePrintJob uses getString and
                // getJSONObject, so an object without id or payload throws and stops the whole
                // fetch.
                items.optJSONObject(i)?.let(::parsePrintJob)?.let(::add)
            }
        }
    }

    override fun claim(printJobId: String) = postJobEvent(printJobId, "claim")
    override fun markPrinting(printJobId: String) = postJobEvent(printJobId, "printing")
    override fun markWriteOk(printJobId: String) = postJobEvent(printJobId, "write-ok")
    override fun markFailedBeforeWrite(printJobId: String, reason: String) {
        // Only the first 300 characters of the reason are sent, so a 500-character message keeps
        // characters 0 to 299.
        postJobEvent(printJobId, "failed-before-write", JSONObject().put("error", reason.take(300)))
    }
    override fun markUnknownAfterWrite(printJobId: String, reason: String) {
        postJobEvent(printJobId, "unknown-after-write", JSONObject().put("error", reason.take(300)))
    }

    private fun postJobEvent(printJobId: String, action: String, body: JSONObject = JSONObject()) {
        // The id is encoded so that it stays one path segment. URLEncoder does form encoding, so a
        // space becomes '+'.
        val id = printJobId.urlEncode()
        request("POST", endpoint("/api/printer/jobs/$id/$action"), body.toString())
    }

    private fun request(method: String, url: URL, body: String? = null): String {
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = timeoutMillis
            readTimeout = timeoutMillis
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) {
                // The body has to be written before responseCode is read, because reading the code
                // sends the request.
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer -> writer.write(body) }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // errorStream can be null, and orEmpty then gives an empty text.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Any non-2xx status throws with the code and body, for example "HTTP 404 ...", so
            // callers only see successful replies.
            if (code !in 200..299) throw IllegalStateException("HTTP $code $text")
            return text
        } finally {
            conn.disconnect()
        }
    }

    private fun endpoint(path: String): URL {
        val base = serverBaseUrl.trim().trimEnd('/')
        require(base.startsWith("http://") || base.startsWith("https://")) { "서버 URL은 http(s):// 로 시작해야 합니다." }
        return URL(base + path)
    }

    private fun parsePrintJob(json: JSONObject): PrintJob {
        return PrintJob(
            printJobId = json.getString("id"),
            orderTicket = parseOrderTicketPayload(json.getJSONObject("payload"))
        )
    }

    private fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")
}

fun parseOrderTicketPayload(json: JSONObject): OrderTicket {
    val arr = json.optJSONArray("items") ?: JSONArray()
    val items = buildList {
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            add(
                OrderTicketItem(
                    name = item.optNullableString("name", "통화 내용 확인 필요"),
                    quantity = item.optInt("quantity", 1).coerceAtLeast(1),
                    note = item.optNullableString("note", "")
                )
            )
        }
    }
    return OrderTicket(
        callId = json.optNullableString("callId", ""),
        ticketType = json.optNullableString("ticketType", "order"),
        title = json.optNullableString("title", "주문"),
        businessName = json.optNullableString("businessName", "예시식당"),
        calledAtText = json.optNullableString("calledAtText", ""),
        callerNumber = json.optNullableString("callerNumber", ""),
        items = items,
        summary = json.optNullableString("summary", ""),
        requestNote = json.optNullableString("requestNote", ""),
        callbackNeeded = json.optBoolean("callbackNeeded", false),
        warning = json.optNullableString("warning", "")
    )
}

/**
 * A field that is missing or an explicit JSON null gives the fallback. Any other value goes
 * through optString, which turns numbers or booleans into text.
 */
private fun JSONObject.optNullableString(name: String, fallback: String): String {
    if (!has(name) || isNull(name)) return fallback
    return optString(name, fallback)
}
