/*
 * Turns a printer connection error into a user-facing message by unwrapping it to its innermost
 * cause and matching that cause's type or text.
 */
package com.ralretix.ownerapp.printer

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

object PrinterConnectionError {
    fun message(host: String, port: Int, error: Throwable): String {
        val cause = rootCause(error)
        // A blank or missing message falls back to the cause's class name.
        val detail = cause.message?.takeIf { it.isNotBlank() } ?: cause.javaClass.simpleName
        // Lowercasing the class name and detail together lets errno names such as ECONNREFUSED
        // match in either place.
        val token = "${cause.javaClass.simpleName} $detail".lowercase(Locale.ROOT)
        // Branches are checked in order. For example, a SocketTimeoutException whose message
        // contains "no route to host" gets the unreachable-host message.
        return when {
            cause is NoRouteToHostException ||
                token.contains("ehostunreach") ||
                token.contains("no route to host") ->
                "태블릿에서 $host 까지 닿지 않아요. 프린터 전원/LAN, 같은 공유기 Wi-Fi, IP 변경 여부를 확인해주세요. ($detail)"

            cause is SocketTimeoutException ||
                token.contains("etimedout") ||
                token.contains("timed out") ->
                "$host:$port 응답이 시간 안에 오지 않았어요. 프린터 전원, 랜선, 게스트 Wi-Fi/client isolation을 확인해주세요. ($detail)"

            // && binds tighter than ||, so a ConnectException needs "refused" in its text, while
            // the other two substrings match any exception type.
            cause is ConnectException && token.contains("refused") ||
                token.contains("econnrefused") ||
                token.contains("connection refused") ->
                "해당 IP($host)는 응답하지만 $port 포트가 닫혀 있어요. 프린터 IP가 아니거나 프린터 TCP 포트가 다릅니다. ($detail)"

            cause is UnknownHostException ->
                "프린터 IP/주소를 찾지 못했어요. 숫자 IP를 다시 확인해주세요. ($detail)"

            token.contains("enetunreach") ||
                token.contains("network is unreachable") ->
                "태블릿 네트워크가 프린터 대역으로 나갈 수 없어요. 매장 Wi-Fi 연결과 같은 LAN 여부를 확인해주세요. ($detail)"

            else -> "프린터 연결 실패($host:$port): $detail"
        }
    }

    fun afterWriteMessage(host: String, port: Int, error: Throwable): String {
        val cause = rootCause(error)
        // Unlike message, the fallback here uses the outer error's class name.
        val detail = cause.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName
        return "프린터에 데이터를 보낸 뒤 연결 상태를 확정하지 못했어요($host:$port). 중복 출력을 막기 위해 자동 재출력하지 않습니다. ($detail)"
    }

    private fun rootCause(error: Throwable): Throwable {
        var current = error
        // Stops at the deepest cause, or at an exception that is its own cause.
        while (current.cause != null && current.cause !== current) {
            current = current.cause!!
        }
        return current
    }
}
