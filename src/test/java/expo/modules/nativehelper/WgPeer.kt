package expo.modules.nativehelper

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.random.Random
import vypn.jni.WgEngine

/**
 * The app's WireGuard peer on 127.0.0.1, made of WgEngine: it answers handshakes and echoes each
 * IPv4 packet back with source and destination swapped. A silent peer never answers.
 */
class WgPeer(silent: Boolean = false) : Closeable {
    val keys: Map<String, String> = WgEngine.generateKeypair()
    val client: Map<String, String> = WgEngine.generateKeypair()
    val psk: String = Base64.getEncoder().encodeToString(Random.nextBytes(32))
    val socket = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
    val received = LinkedBlockingQueue<ByteArray>()
    private val tunnel = WgEngine.createTunnel(keys["privateKey"], client["publicKey"], psk, "", 0)

    init {
        if (!silent) thread(isDaemon = true) { serve() }
    }

    private fun serve() {
        val buf = ByteArray(4096)
        while (!socket.isClosed) try {
            val p = DatagramPacket(buf, buf.size)
            socket.receive(p)
            val (toTun, toSender) = WgEngine.decryptPacket(tunnel, buf.copyOf(p.length))
            if (toSender.isNotEmpty()) socket.send(DatagramPacket(toSender, toSender.size, p.socketAddress))
            if (toTun.isEmpty()) continue
            received.add(toTun)
            val reply = WgEngine.encryptPacket(tunnel, swapped(toTun))
            socket.send(DatagramPacket(reply, reply.size, p.socketAddress))
        } catch (_: Exception) {
        }
    }

    /** The module's connect config for this peer. */
    fun config(monitors: Map<String, Any?>? = null): Map<String, Any?> = mapOf(
        "interface" to mapOf("privateKey" to client["privateKey"], "addresses" to listOf("10.8.0.2/32"), "dns" to listOf("10.8.0.1")),
        "peer" to mapOf(
            "publicKey" to keys["publicKey"], "presharedKey" to psk,
            "endpoint" to "127.0.0.1:${socket.localPort}", "allowedIps" to listOf("0.0.0.0/0")
        ),
        "monitors" to monitors,
    )

    override fun close() {
        socket.close()
        WgEngine.destroyTunnel(tunnel)
    }

    companion object {
        /** An IPv4 UDP packet from 10.8.0.2 to 10.8.0.1 carrying payload. */
        fun packet(payload: String): ByteArray = ByteBuffer.allocate(20 + payload.length)
            .put(0x45).put(0).putShort((20 + payload.length).toShort()).putInt(0).put(64).put(17).putShort(0)
            .put(byteArrayOf(10, 8, 0, 2, 10, 8, 0, 1)).put(payload.toByteArray()).array()

        fun swapped(p: ByteArray): ByteArray = p.copyOf().also {
            p.copyInto(it, 12, 16, 20)
            p.copyInto(it, 16, 12, 16)
        }
    }
}
