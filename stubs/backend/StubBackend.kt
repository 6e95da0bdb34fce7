/*
 * Stand-in for the app's backend at BuildConfig.APP_ORIGIN (https://app.vendor.example), a server
 * that can't be had here. One small HTTPS server on 127.0.0.1:443 (stubs/hosts points the host
 * here, the certificate comes from keytool in stubs/build.sh) with the endpoints the app calls and
 * real state: invite codes and the app version from settings.properties, owner handoffs (a
 * session cookie from settings required; a ring unanswered past its ring time ends as missed),
 * device registrations, and the printer API (a Bearer token required, bound to a business by its
 * heartbeat) with a job queue it holds.
 */
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Instant
import java.util.Properties
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubBackend {
    val settings = Properties().apply { File("stubs/backend/settings.properties").reader().use(::load) }

    class HandoffRecord(val json: JSONObject) {
        val id: String get() = json.getString("id")
        var state: String
            get() = json.getString("state")
            set(value) { json.put("state", value) }
        var declineReason: String? = null
        var ringAcks = 0
    }

    class PrintJobRecord(val id: String, val businessId: String, val payload: JSONObject) {
        var state = "pending"
        var error = ""
    }

    val handoffs = LinkedHashMap<String, HandoffRecord>()
    val devices = LinkedHashMap<String, JSONObject>()
    val printJobs = LinkedHashMap<String, PrintJobRecord>()
    private val printerTokens = HashMap<String, String>()
    private val failures = HashMap<String, Int>()
    private var server: HttpsServer? = null

    @Synchronized
    fun start(port: Int = 443) {
        if (server != null) return
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("stub.keystore", "target/stub/keystore.p12")).inputStream().use { load(it, password) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 16).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newFixedThreadPool(4)
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    /** Puts a ringing handoff on the server, as a customer's call would. */
    @Synchronized
    fun ring(
        callerNumber: String,
        displayTitle: String = "",
        ringTimeoutSeconds: Int = 30,
    ): String {
        val id = "h-" + UUID.randomUUID().toString().take(8)
        handoffs[id] = HandoffRecord(
            JSONObject()
                .put("id", id)
                .put("state", "ringing")
                .put("callerNumber", callerNumber)
                .put("displayTitle", displayTitle)
                .put("displayLine", "")
                .put("displayBullets", JSONArray())
                .put("ringTimeoutSeconds", ringTimeoutSeconds)
                .put("ringStartedAt", Instant.now().toString()),
        )
        return id
    }

    /** Queues an order ticket for the printer agents of a business. */
    @Synchronized
    fun queuePrintJob(businessId: String, payload: JSONObject): String {
        val id = "pj-" + UUID.randomUUID().toString().take(8)
        printJobs[id] = PrintJobRecord(id, businessId, payload)
        return id
    }

    /** Answers the next [count] calls to [action] (a path's last segment) with 503. */
    @Synchronized
    fun failNext(action: String, count: Int = 1) {
        failures[action] = count
    }

    @Synchronized
    fun reset() {
        handoffs.clear()
        devices.clear()
        printJobs.clear()
        printerTokens.clear()
        failures.clear()
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = runCatching { JSONObject(body) }.getOrElse { JSONObject() }
        val (status, reply) = synchronized(this) {
            val action = path.substringAfterLast('/')
            val failing = failures[action] ?: 0
            if (failing > 0) {
                failures[action] = failing - 1
                503 to error("일시적인 오류예요.")
            } else {
                endUnansweredRings()
                route(method, path, request, exchange)
            }
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(method: String, path: String, request: JSONObject, exchange: HttpExchange): Pair<Int, JSONObject> {
        val segments = path.trim('/').split('/')
        return when {
            method == "POST" && path == "/api/public/owner-app-invite/verify" -> verifyInvite(request)
            method == "GET" && path == "/api/v1/public/owner-app-version" -> 200 to ok(
                JSONObject()
                    .put("latestVersionCode", settings.getProperty("app.latestVersionCode").toInt())
                    .put("minVersionCode", settings.getProperty("app.minVersionCode").toInt())
                    .put("downloadUrl", settings.getProperty("app.downloadUrl")),
            )
            // Invite verification and the version check are matched above this session check, so
            // they answer without a cookie; every other /api/owner/ path needs a session value
            // listed in settings.
            path.startsWith("/api/owner/") && !hasSession(exchange) -> 401 to error("로그인이 필요해요.")
            method == "GET" && path == "/api/owner/handoffs/pending" -> 200 to ok(
                JSONObject().put("handoff", handoffs.values.firstOrNull { it.state == "ringing" }?.json ?: JSONObject.NULL),
            )
            method == "POST" && path == "/api/owner/devices" -> {
                devices[request.getString("deviceId")] = request
                200 to ok(JSONObject())
            }
            method == "POST" && segments.size == 5 && path.startsWith("/api/owner/handoffs/") ->
                handoffAction(segments[3], segments[4], request)
            path.startsWith("/api/printer/") -> printerAction(method, segments, request, exchange)
            else -> 404 to error("없는 주소예요.")
        }
    }

    /** A ring nobody answered within its ring time is missed, as on the real server. */
    private fun endUnansweredRings() {
        val now = Instant.now()
        handoffs.values.filter { it.state == "ringing" }.forEach {
            val ringEnd = Instant.parse(it.json.getString("ringStartedAt")).plusSeconds(it.json.getLong("ringTimeoutSeconds"))
            if (now.isAfter(ringEnd)) it.state = "missed"
        }
    }

    private fun verifyInvite(request: JSONObject): Pair<Int, JSONObject> {
        val code = request.optString("code").trim()
        val codes = settings.getProperty("invite.codes").split(',').map { it.trim() }
        if (code !in codes) return 400 to error("유효하지 않은 초대코드예요.")
        return 200 to ok(JSONObject().put("valid", true))
    }

    private fun handoffAction(id: String, action: String, request: JSONObject): Pair<Int, JSONObject> {
        val record = handoffs[id] ?: return 404 to error("없는 전화예요.")
        when (action) {
            "ring-ack" -> record.ringAcks++
            "answer" -> {
                if (record.state != "ringing") return 409 to error("이미 처리된 전화예요.")
                record.state = "answered"
                return 200 to ok(JSONObject().put("handoff", record.json).put("sip", sipCredentials()))
            }
            "decline" -> {
                if (record.state != "ringing" && record.state != "answered") {
                    return 409 to error("이미 처리된 전화예요.")
                }
                record.state = "declined"
                record.declineReason = request.optString("reason", "")
            }
            else -> return 404 to error("없는 주소예요.")
        }
        return 200 to ok(JSONObject().put("handoff", record.json))
    }

    /**
     * Sends no outboundProxy, srtp or srtpMode, so parseSipCredentials fills in its defaults for
     * them: no proxy, SRTP off, mode dtls.
     */
    private fun sipCredentials(): JSONObject =
        JSONObject()
            .put("domain", settings.getProperty("sip.domain"))
            .put("server", settings.getProperty("sip.server"))
            .put("transport", settings.getProperty("sip.transport"))
            .put("username", settings.getProperty("sip.username"))
            .put("password", settings.getProperty("sip.password"))
            .put("bridgeToken", UUID.randomUUID().toString().take(12))

    private fun printerAction(
        method: String,
        segments: List<String>,
        request: JSONObject,
        exchange: HttpExchange,
    ): Pair<Int, JSONObject> {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (token.isNullOrBlank()) return 401 to error("토큰이 필요해요.")
        if (method == "POST" && segments.getOrNull(2) == "heartbeat") {
            request.optString("businessId").takeIf { it.isNotBlank() }?.let { printerTokens[token] = it }
            return 200 to ok(JSONObject())
        }
        val businessId = printerTokens[token] ?: return 401 to error("등록되지 않은 프린터예요.")
        if (method == "GET" && segments.getOrNull(3) == "pending") {
            val limit = exchange.requestURI.query?.substringAfter("limit=")?.toIntOrNull() ?: 10
            val items = printJobs.values.filter { it.businessId == businessId && it.state in listOf("pending", "claimed") }.take(limit)
                .map { JSONObject().put("id", it.id).put("payload", it.payload) }
            return 200 to ok(JSONObject().put("items", JSONArray(items)))
        }
        val job = printJobs[segments.getOrNull(3)]?.takeIf { it.businessId == businessId }
            ?: return 404 to error("없는 출력 작업이에요.")
        val from = when (segments.getOrNull(4)) {
            "claim" -> "pending" to "claimed"
            "printing" -> "claimed" to "printing"
            "write-ok" -> "printing" to "printed"
            "failed-before-write" -> "printing" to "failed_before_write"
            "unknown-after-write" -> "printing" to "unknown_after_write"
            else -> return 404 to error("없는 주소예요.")
        }
        if (job.state == from.second) return 200 to ok(JSONObject())
        if (job.state != from.first) return 409 to error("작업 상태가 ${job.state} 예요.")
        job.state = from.second
        job.error = request.optString("error", "")
        return 200 to ok(JSONObject())
    }

    private fun hasSession(exchange: HttpExchange): Boolean {
        val sessions = settings.getProperty("sessions").split(',').map { it.trim() }
        return exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(';') }
            .map { it.trim() }
            .any { it.startsWith("session=") && it.removePrefix("session=") in sessions }
    }

    private fun ok(data: JSONObject) = JSONObject().put("success", true).put("data", data)

    private fun error(message: String) =
        JSONObject().put("success", false).put("error", JSONObject().put("message", message))
}
