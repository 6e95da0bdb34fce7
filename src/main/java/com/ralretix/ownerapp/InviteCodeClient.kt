/*
 * Sends an invite code as JSON to the app origin's verify endpoint and turns the reply into
 * Accepted or Rejected. verify does the network round trip and passes the status code and body to
 * parseResponse, which decides the result.
 */
package com.ralretix.ownerapp

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class InviteCodeClient(private val appOrigin: String = BuildConfig.APP_ORIGIN) {
    fun verify(code: String): InviteVerification {
        val connection = URL("$appOrigin/api/public/owner-app-invite/verify")
            .openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { stream ->
                stream.write(JSONObject().put("code", code).toString().toByteArray(Charsets.UTF_8))
            }

            // Non-2xx replies are read from errorStream so the server's error JSON can still
            // supply a message. A null stream gives an empty body, which parseResponse cannot
            // parse and so rejects with the fallback message.
            val body = if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            parseResponse(connection.responseCode, body)
        } catch (e: Exception) {
            InviteVerification.Rejected("서버에 연결할 수 없습니다. 잠시 후 다시 시도해주세요.")
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        internal fun parseResponse(statusCode: Int, body: String): InviteVerification {
            val json = runCatching { JSONObject(body) }.getOrNull()
            val valid = json?.optJSONObject("data")?.optBoolean("valid") == true
            // All three conditions must hold. For example, 200 with
            // {"success":true,"data":{"valid":false}} is still Rejected.
            if (statusCode in 200..299 && json?.optBoolean("success") == true && valid) {
                return InviteVerification.Accepted
            }

            // A non-blank error.message from the server is shown as is; a missing, blank or
            // unparsable body falls back to the fixed message.
            val message = json?.optJSONObject("error")?.optString("message")
                ?.takeIf { it.isNotBlank() }
                ?: "초대코드를 확인할 수 없습니다. 잠시 후 다시 시도해주세요."
            return InviteVerification.Rejected(message)
        }
    }
}
