/*
 * Stand-in for a network receipt printer (a device): a TCP listener on 127.0.0.1 that keeps the
 * bytes of each connection it receives, as a raw port-9100 printer takes them.
 */
package stubs.printer

import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections
import kotlin.concurrent.thread

class StubPrinter(port: Int = 0) : AutoCloseable {
    private val socket = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = socket.localPort

    /** The bytes of each connection that sent any, in arrival order. */
    val received: MutableList<ByteArray> = Collections.synchronizedList(ArrayList())

    init {
        thread(name = "stub-printer", isDaemon = true) {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                client.use {
                    val bytes = runCatching { it.getInputStream().readBytes() }.getOrDefault(ByteArray(0))
                    if (bytes.isNotEmpty()) received += bytes
                }
            }
        }
    }

    override fun close() = socket.close()
}
