package com.ralretix.ownerapp.printer

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * '모바일 데이터로 전환' 상황 안내.
 *
 * 프린터는 매장 공유기 안의 사설망(192.168.x / 10.x / 172.16~31.x)에 있으므로, 폰이 Wi-Fi 가 아닌
 * 셀룰러(LTE) 데이터에 연결돼 있으면 프린터에 닿을 수 없다. 이 경우 사용자에게 명확히 안내한다.
 *
 * 결정 단계:
 *  1) 현재 전송수단이 CELLULAR 인가?
 *  2) host 가 사설망 주소(RFC1918)인가? — 공인 IP 는 막지 않는다
 */
object NetworkPreflight {

    /**
     * 네트워크 전송수단 종류.
     */
    enum class Transport { WIFI, ETHERNET, CELLULAR, OTHER }

    /**
     * 셀룰러 + 사설망 프린터 조합이면 사용자 안내 메시지, 그 밖에는 null.
     * 주입된 전송수단/호스트만으로 결정한다.
     */
    fun cellularLanBlockMessage(host: String, transport: Transport): String? {
        // Only cellular is blocked; Wi-Fi, Ethernet and OTHER (including an unknown transport)
        // never produce a message.
        if (transport != Transport.CELLULAR) return null
        // Hostnames and public IPs return null, because only an RFC1918 literal proves the printer
        // is reachable on the shop LAN alone.
        if (!isPrivateIpv4(host)) return null
        return buildString {
            append("지금 폰이 매장 Wi-Fi 가 아니라 셀룰러(LTE) 데이터에 연결돼 있어요. ")
            append("프린터(")
            append(host)
            append(")는 매장 공유기 안에서만 보이니, 같은 Wi-Fi 에 연결한 뒤 다시 시도해주세요. ")
            append("(Wi-Fi 가 약하면 '모바일 데이터로 전환' 설정이 폰을 LTE 로 빼기도 합니다.)")
        }
    }

    /**
     * 현재 활성 네트워크의 전송수단을 읽어 preflight 메시지를 반환한다 (편의 래퍼).
     */
    fun cellularLanBlockMessage(context: Context, host: String): String? =
        cellularLanBlockMessage(host, activeTransport(context))

    /**
     * 활성 네트워크의 전송수단을 판정한다. 알 수 없으면 OTHER.
     */
    private fun activeTransport(context: Context): Transport {
        val cm = context.getSystemService(ConnectivityManager::class.java)
            ?: return Transport.OTHER
        // With no active network the result is OTHER, so no message is shown.
        val net = cm.activeNetwork ?: return Transport.OTHER
        val caps = cm.getNetworkCapabilities(net) ?: return Transport.OTHER
        return when {
            // Wi-Fi is checked before cellular, so a network reporting both is treated as WIFI and
            // not blocked.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> Transport.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> Transport.ETHERNET
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> Transport.CELLULAR
            else -> Transport.OTHER
        }
    }

    /**
     * IPv4 리터럴이 RFC1918 사설 주소인가? (10.0.0.0/8, 172.16.0.0/12, 192.168.0.0/16)
     * 호스트가 IP 리터럴이 아니거나 형식 불일치면 false.
     */
    internal fun isPrivateIpv4(host: String): Boolean {
        val parts = host.split(".")
        if (parts.size != 4) return false
        // map is inline, so this return exits isPrivateIpv4 itself; "10.0.x.1" gives false.
        val octets = parts.map { it.toIntOrNull() ?: return false }
        if (octets.any { it !in 0..255 }) return false
        return when (octets[0]) {
            10 -> true
            172 -> octets[1] in 16..31
            192 -> octets[1] == 168
            else -> false
        }
    }
}
