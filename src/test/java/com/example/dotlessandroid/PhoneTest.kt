package com.example.dotlessandroid

import android.content.Intent
import com.example.dotlessandroid.stubs.ShadowVpnBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import java.net.DatagramPacket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer

/** Starts the service as Android does and plays the phone's network stack, at 10.0.0.2, on the stand-in interface. */
@RunWith(RobolectricTestRunner::class)
abstract class PhoneTest {
    /**
     * The client is the phone's own address; the resolver and the station are the destinations the
     * tests send DNS and TCP packets to.
     */
    companion object {
        val CLIENT = byteArrayOf(10, 0, 0, 2)
        val RESOLVER = byteArrayOf(10, 0, 0, 1)
        val STATION = byteArrayOf(10, 0, 0, 3)
    }

    protected lateinit var service: ServiceController<DotlessVpnService>
    protected lateinit var vpn: ShadowVpnBuilder.VpnInterface

    @Before
    fun startService() {
        // The interface list is never cleared, so a new interface is recognised by the size
        // growing past this count. The poll also allows the interface to be set up after
        // startCommand returns, and it fails after five seconds.
        val before = ShadowVpnBuilder.interfaces.size
        val intent = Intent(RuntimeEnvironment.getApplication(), DotlessVpnService::class.java)
            .putExtra(DotlessVpnService.EXTRA_UPSTREAM_DNS, "127.0.0.1")
        service = Robolectric.buildService(DotlessVpnService::class.java, intent).create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 5000
        while (ShadowVpnBuilder.interfaces.size == before) {
            check(System.currentTimeMillis() < deadline) { "no interface was set up" }
            Thread.sleep(10)
        }
        // The newest interface is the one this service established.
        vpn = ShadowVpnBuilder.interfaces.last()
    }

    @After
    fun stopService() {
        service.destroy()
    }

    fun send(packet: ByteArray) {
        // Each write sends one packet as a single datagram to the device end, which the service
        // reads.
        vpn.phone.write(ByteBuffer.wrap(packet))
    }

    /** The next packet the service writes to the phone, or null when none comes within the time. */
    fun receive(millis: Int = 5000): ByteArray? {
        // 65535 bytes holds the largest IPv4 packet, and the result is trimmed to the received
        // length. The socket timeout turns a silent service into null instead of a hang.
        val packet = DatagramPacket(ByteArray(65535), 65535)
        vpn.phone.socket().soTimeout = millis
        return try {
            vpn.phone.socket().receive(packet)
            packet.data.copyOf(packet.length)
        } catch (_: SocketTimeoutException) {
            null
        }
    }

    /** The one's complement sum that IPv4, UDP and TCP checksums use, folded to 16 bits. */
    fun onesSum(bytes: ByteArray, from: Int, to: Int, start: Int = 0): Int {
        // Adds big-endian 16-bit words, treating a trailing odd byte as a high byte, then folds
        // carries back in: 0xFFFF + 0x0001 = 0x10000 folds to 0x0001. start lets a pseudo-header
        // sum be carried in, and a range that includes a correct checksum sums to 0xFFFF.
        var sum = start
        for (i in from until to step 2) {
            sum += (bytes[i].toInt() and 0xFF) shl 8
            if (i + 1 < to) sum += bytes[i + 1].toInt() and 0xFF
        }
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        return sum
    }

    fun ipv4(protocol: Int, src: ByteArray, dst: ByteArray, body: ByteArray): ByteArray {
        // Version 4 with a 5-word header, type of service 0, the total length, a zero
        // identification and fragment field, TTL 64, and the checksum left at 0 until it is
        // computed.
        val packet = ByteBuffer.allocate(20 + body.size)
            .put(0x45).put(0).putShort((20 + body.size).toShort()).putInt(0)
            .put(64).put(protocol.toByte()).putShort(0).put(src).put(dst).put(body).array()
        // The checksum is the complement of the header sum taken with the checksum field at zero,
        // stored big-endian at bytes 10 and 11.
        val checksum = onesSum(packet, 0, 20).inv() and 0xFFFF
        packet[10] = (checksum shr 8).toByte()
        packet[11] = checksum.toByte()
        return packet
    }

    fun assertIpv4(packet: ByteArray, protocol: Int, src: ByteArray, dst: ByteArray) {
        assertEquals(0x45, packet[0].toInt())
        assertEquals(packet.size, u16(packet, 2))
        assertEquals(protocol, packet[9].toInt())
        assertEquals("IPv4 header checksum", 0xFFFF, onesSum(packet, 0, 20))
        assertEquals(src.toList(), packet.copyOfRange(12, 16).toList())
        assertEquals(dst.toList(), packet.copyOfRange(16, 20).toList())
    }

    /**
     * Reads an unsigned big-endian 16-bit value at the given offset.
     */
    fun u16(bytes: ByteArray, at: Int) = ((bytes[at].toInt() and 0xFF) shl 8) or (bytes[at + 1].toInt() and 0xFF)
}
