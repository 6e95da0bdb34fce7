/*
 * Finds hosts on a /24 IPv4 range that accept TCP connections on one port. The range comes from
 * the seed address, or else from a local interface. All 254 connect probes run on a bounded thread
 * pool, and results are gathered in the order they finish.
 */
package com.ralretix.ownerapp.printer

import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors

object TcpPortScanner {
    private const val DEFAULT_TIMEOUT_MILLIS = 220
    private const val DEFAULT_CONCURRENCY = 32

    @Throws(InterruptedException::class, ExecutionException::class)
    fun scanOpenHosts(
        seedHost: String,
        port: Int,
        timeoutMillis: Int = DEFAULT_TIMEOUT_MILLIS,
        concurrency: Int = DEFAULT_CONCURRENCY,
    ): List<String> {
        require(port in 1..65535) { "프린터 포트를 확인해주세요." }
        val subnetPrefix = subnetPrefix(seedHost) ?: localSubnetPrefix()
        require(subnetPrefix != null) { "검색할 IP 대역을 찾지 못했어요. 예: 172.30.1.61처럼 같은 대역 IP를 먼저 입력해주세요." }
        // Clamps the pool size, so 0 becomes 1 and 100 becomes 64.
        val workerCount = concurrency.coerceIn(1, 64)
        // Skips .0 and .255; the seed address itself is probed like any other host.
        val hosts = (1..254).map { "$subnetPrefix.$it" }
        val executor = Executors.newFixedThreadPool(workerCount)
        val completionService = ExecutorCompletionService<String?>(executor)
        try {
            hosts.forEach { host ->
                completionService.submit(Callable {
                    if (isOpen(host, port, timeoutMillis)) host else null
                })
            }
            val openHosts = mutableListOf<String>()
            // Exactly one take per submitted probe, so the loop ends once all 254 have finished.
            repeat(hosts.size) {
                completionService.take().get()?.let(openHosts::add)
            }
            // Numeric sort on the last octet puts .9 before .10, where a string sort would not; it
            // also undoes the finish order.
            return openHosts.sortedBy { it.substringAfterLast('.').toIntOrNull() ?: 0 }
        } finally {
            // Interrupts any probes still running if the collecting loop exits early.
            executor.shutdownNow()
        }
    }

    internal fun subnetPrefix(seedHost: String): String? {
        val parts = seedHost.trim().split('.')
        if (parts.size != 4) return null
        // A non-numeric part makes the whole function return null.
        val octets = parts.map { it.toIntOrNull() ?: return null }
        if (octets.any { it !in 0..255 }) return null
        return "${octets[0]}.${octets[1]}.${octets[2]}"
    }

    /**
     * Walks interfaces in enumeration order and returns the prefix of the first IPv4 address that
     * is on an up, non-loopback interface and is not link-local.
     */
    private fun localSubnetPrefix(): String? {
        val interfaces = try {
            NetworkInterface.getNetworkInterfaces() ?: return null
        } catch (_: Exception) {
            return null
        }
        while (interfaces.hasMoreElements()) {
            val networkInterface = interfaces.nextElement()
            // Interface status checks can throw; such interfaces are skipped.
            val usable = try {
                networkInterface.isUp && !networkInterface.isLoopback
            } catch (_: Exception) {
                false
            }
            if (!usable) continue
            val addresses = networkInterface.inetAddresses
            while (addresses.hasMoreElements()) {
                val address = addresses.nextElement()
                if (address is Inet4Address && !address.isLoopbackAddress && !address.isLinkLocalAddress) {
                    subnetPrefix(address.hostAddress ?: continue)?.let { return it }
                }
            }
        }
        return null
    }

    /**
     * Any failure, including refusal or timeout, counts as closed.
     */
    private fun isOpen(host: String, port: Int, timeoutMillis: Int): Boolean {
        return try {
            Socket().use { socket -> socket.connect(InetSocketAddress(host, port), timeoutMillis) }
            true
        } catch (_: Exception) {
            false
        }
    }
}
