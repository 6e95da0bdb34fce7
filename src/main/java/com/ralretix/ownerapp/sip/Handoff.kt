/*
 * Turns server JSON and FCM data maps into Handoff values and SIP credentials, then builds from
 * those credentials the SIP strings a call bridge uses. parseHandoff and handoffFromFcmData fill
 * absent fields with matching defaults: empty text, a 20-second ring timeout and not VIP. Both
 * read the ring start through parseIsoToEpochMillis. Only the FCM path defaults state to
 * "ringing"; the JSON path leaves it empty. buildAor and bridgeUri both treat a blank transport as
 * tls.
 */
package com.ralretix.ownerapp.sip

import org.json.JSONArray
import org.json.JSONObject

/**
 * One ringing handoff from the server, as parseHandoff and handoffFromFcmData build it.
 */
data class Handoff(
    val id: String,
    val state: String,
    val callerNumber: String,
    val displayTitle: String,
    val displayLine: String,
    val callerDisplayHint: String,
    val displayBullets: List<String>,
    val ringTimeoutSeconds: Int,
    val ringStartedAtMillis: Long?,
    val isVip: Boolean,
) {
    /** The name Telecom shows: the display hint, else the title, else null. */
    fun callerLabel(): String? =
        callerDisplayHint.takeIf { it.isNotBlank() } ?: displayTitle.takeIf { it.isNotBlank() }

    /** The name the call screen shows, falling back to the caller number. */
    fun callerName(): String = callerLabel() ?: callerNumber
}

/** What the answer call returns: the updated handoff and the SIP credentials for the bridge. */
data class AnswerResult(
    val handoff: Handoff,
    val sip: SipCredentials,
)

/**
 * Only id is required, and getString throws JSONException when it is absent. Every other field
 * falls back to a default, and blank bullet entries are dropped.
 */
fun parseHandoff(json: JSONObject): Handoff = Handoff(
    id = json.getString("id"),
    state = json.optString("state", ""),
    callerNumber = json.optString("callerNumber", ""),
    displayTitle = json.optString("displayTitle", ""),
    displayLine = json.optString("displayLine", ""),
    callerDisplayHint = json.optString("callerDisplayHint", ""),
    displayBullets = json.optJSONArray("displayBullets")
        ?.let { array -> (0 until array.length()).mapNotNull { array.optString(it)?.takeIf(String::isNotBlank) } }
        ?: emptyList(),
    ringTimeoutSeconds = json.optInt("ringTimeoutSeconds", 20),
    ringStartedAtMillis = parseIsoToEpochMillis(json.optString("ringStartedAt", "")),
    isVip = json.optBoolean("isVip", false),
)

/**
 * Tries a timestamp with an offset or Z first, then one without an offset, which is read as UTC.
 * Unparseable text gives null instead of throwing.
 */
private fun parseIsoToEpochMillis(value: String?): Long? {
    if (value.isNullOrBlank()) return null
    return runCatching { java.time.OffsetDateTime.parse(value).toInstant().toEpochMilli() }
        .getOrNull() ?: runCatching {
        java.time.LocalDateTime.parse(value).toInstant(java.time.ZoneOffset.UTC).toEpochMilli()
    }.getOrNull()
}

/**
 * Throws JSONException if domain, server, username, password or bridgeToken is missing. The
 * optional fields default to transport tls, no outbound proxy, SRTP off and srtpMode dtls.
 */
fun parseSipCredentials(json: JSONObject): SipCredentials = SipCredentials(
    domain = json.getString("domain"),
    server = json.getString("server"),
    transport = json.optString("transport", "tls"),
    username = json.getString("username"),
    password = json.getString("password"),
    outboundProxy = json.optString("outboundProxy", ""),
    srtp = json.optBoolean("srtp", false),
    srtpMode = json.optString("srtpMode", "dtls"),
    bridgeToken = json.getString("bridgeToken"),
)

/** FCM data 메시지에서 Handoff를 복원한다. handoffId가 없거나 비어 있으면 null. */
fun handoffFromFcmData(data: Map<String, String>): Handoff? {
    val id = data["handoffId"] ?: return null
    if (id.isBlank()) return null
    // 누락된 키는 빈 값이나 기본값으로 채운다.
    val bullets = try {
        // The data map holds the bullets as JSON array text. Malformed text lands in the catch and
        // gives an empty list instead of failing the whole message.
        JSONArray(data["displayBullets"] ?: "[]").let { arr ->
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
        }
    } catch (_: Throwable) {
        emptyList()
    }
    // ringTimeoutSeconds falls back to 20 when it is missing or not a number, for example "abc".
    // isVip is true only for "true" in any letter case.
    return Handoff(
        id = id,
        state = data["state"] ?: "ringing",
        callerNumber = data["callerNumber"] ?: "",
        displayTitle = data["displayTitle"] ?: "",
        displayLine = data["displayLine"] ?: "",
        callerDisplayHint = data["callerDisplayHint"] ?: "",
        displayBullets = bullets,
        ringTimeoutSeconds = data["ringTimeoutSeconds"]?.toIntOrNull() ?: 20,
        ringStartedAtMillis = parseIsoToEpochMillis(data["ringStartedAt"]),
        isVip = data["isVip"]?.equals("true", ignoreCase = true) ?: false,
    )
}

fun buildAor(sip: SipCredentials): String {
    val transport = sip.transport.ifBlank { "tls" }
    val outbound = sip.outboundProxy.ifBlank { "sip:${sip.server};transport=${transport}" }
    // The transport comparison is case-sensitive, so "UDP" counts as non-udp. Examples: tls gives
    // srtp-mand whatever the srtp flag says; udp with srtp off adds nothing; udp with srtp on and
    // mode dtls gives dtls_srtp; udp with srtp on and any other mode gives srtp-mand.
    val srtpParam = when {
        transport != "udp" -> ";mediaenc=srtp-mand"
        !sip.srtp -> ""
        sip.srtpMode == "dtls" -> ";mediaenc=dtls_srtp"
        else -> ";mediaenc=srtp-mand"
    }
    // UDP일 때만 Opus 우선, PCMU fallback 코덱 목록을 붙인다.
    val codecParam = if (transport == "udp") ";audio_codecs=opus/48000/2,PCMU/8000" else ""
    // The outbound value is quoted because it contains ';'. With no outboundProxy it is the server
    // with the same transport, for example "sip:<server>;transport=tls". The AOR sets a 300-second
    // registration interval and manual answer, so incoming calls are not picked up automatically.
    return "<sip:${sip.username}@${sip.domain};transport=${transport}>;auth_pass=${sip.password};outbound=\"${outbound}\"${srtpParam}${codecParam};regint=300;answermode=manual"
}

/**
 * Names the bridge by its per-answer token at the credentials' domain, using the same blank-to-tls
 * transport default as buildAor.
 */
fun bridgeUri(sip: SipCredentials): String =
    "sip:bridge-${sip.bridgeToken}@${sip.domain};transport=${sip.transport.ifBlank { "tls" }}"
