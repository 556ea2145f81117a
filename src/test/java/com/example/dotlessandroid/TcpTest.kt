package com.example.dotlessandroid

import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer

class TcpTest : PhoneTest() {

    /**
     * A 20-byte header without options: ports, seq, an acknowledgement of 1001 (the station's
     * initial sequence 1000 plus its SYN), data offset 5, the flags, window 0xFFFF, then a zero
     * checksum and urgent pointer. The flags used are 0x02 SYN, 0x18 PSH+ACK and 0x11 FIN+ACK.
     */
    fun tcp(port: Int, serverPort: Int, seq: Long, flags: Int, payload: ByteArray = byteArrayOf()): ByteArray =
        ipv4(6, CLIENT, STATION, ByteBuffer.allocate(20 + payload.size).putShort(port.toShort()).putShort(serverPort.toShort())
            .putInt(seq.toInt()).putInt(1001).put(0x50).put(flags.toByte()).putShort(-1).putInt(0).put(payload).array())

    /** Checks a segment from 10.0.0.3:serverPort to the client's address and port; returns it with its seq and ack. */
    fun segment(reply: ByteArray?, serverPort: Int, port: Int, flags: Int): Triple<ByteArray, Long, Long> {
        // With a 20-byte IP header the TCP flags byte is at 33, and with no TCP options the
        // payload starts at 40. The checksum check seeds the sum with the pseudo-header: source
        // and destination addresses, protocol 6 and the TCP length.
        assertIpv4(reply!!, 6, STATION, CLIENT)
        assertEquals(serverPort, u16(reply, 20))
        assertEquals(port, u16(reply, 22))
        assertEquals(flags, reply[33].toInt())
        assertEquals("TCP checksum", 0xFFFF, onesSum(reply, 20, reply.size, onesSum(reply, 12, 20) + 6 + reply.size - 20))
        val u32 = { at: Int -> (u16(reply, at).toLong() shl 16) or u16(reply, at + 2).toLong() }
        return Triple(reply.copyOfRange(40, reply.size), u32(24), u32(28))
    }

    @Test
    fun httpsIsReset() {
        send(tcp(50000, 443, 7000, 0x02))
        // 0x14 is RST+ACK, acknowledging 7000 + 1 because a SYN takes one sequence number.
        assertEquals(7001L, segment(receive(), 443, 50000, 0x14).third)
    }

    @Test
    fun httpIsBridgedToTheLocalServer() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 8080), 0)
        // The server answers with the Host header and the path, so the final body shows the
        // request reached it unchanged.
        server.createContext("/") { exchange ->
            val body = "${exchange.requestHeaders.getFirst("Host")} ${exchange.requestURI.path}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            send(tcp(50001, 80, 100, 0x02))
            val (_, synSeq, synAck) = segment(receive(), 80, 50001, 0x12)
            // The SYN+ACK (0x12) starts the station's sequence at 1000 and acknowledges the
            // client's 100 + 1.
            assertEquals(1000L to 101L, synSeq to synAck)

            val request = "GET /hello HTTP/1.1\r\nHost: alice\r\nConnection: close\r\n\r\n".toByteArray()
            send(tcp(50001, 80, 101, 0x18, request))
            val clientSeq = 101L + request.size
            // The request is acknowledged with a bare ACK (0x10) covering all of its bytes.
            assertEquals(1001L to clientSeq, segment(receive(), 80, 50001, 0x10).let { it.second to it.third })

            val response = StringBuilder()
            while (true) {
                val reply = receive()
                val flags = reply!![33].toInt()
                val (payload, seq, ack) = segment(reply, 80, 50001, flags)
                // Each segment's seq is 1001 plus the bytes received so far; String length equals
                // byte count here because the response is ASCII. PSH+ACK segments carry data until
                // a FIN+ACK ends the stream.
                assertEquals(1001L + response.length to clientSeq, seq to ack)
                if (flags == 0x11) break
                assertEquals(0x18, flags)
                response.append(String(payload))
            }
            assertTrue(response.startsWith("HTTP/1.1 200"))
            assertTrue(response.endsWith("\r\n\r\nalice /hello"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun clientFinIsAnsweredAndDataWithoutConnectionIsNot() {
        send(tcp(50002, 80, 300, 0x02))
        segment(receive(), 80, 50002, 0x12)
        send(tcp(50002, 80, 301, 0x11))
        // A FIN also takes one sequence number, so the FIN+ACK reply acknowledges 301 + 1 = 302.
        assertEquals(302L, segment(receive(), 80, 50002, 0x11).third)

        // Data for a port that never sent a SYN gets no answer: the next packet received is the
        // reset for the 443 SYN.
        send(tcp(50003, 80, 400, 0x18, "GET / HTTP/1.1\r\n\r\n".toByteArray()))
        send(tcp(50004, 443, 500, 0x02))
        segment(receive(), 443, 50004, 0x14)
    }

    @Test
    fun stoppingClosesTheConnectionToTheLocalServer() {
        // A bare socket server sees exactly the bytes the service relays.
        ServerSocket(8080, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            send(tcp(50005, 80, 600, 0x02))
            segment(receive(), 80, 50005, 0x12)
            val request = "GET / HTTP/1.1\r\n\r\n".toByteArray()
            send(tcp(50005, 80, 601, 0x18, request))
            server.soTimeout = 5000
            server.accept().use { connection ->
                connection.soTimeout = 5000
                assertEquals(String(request), String(connection.getInputStream().readNBytes(request.size)))
                send(tcp(50005, 80, 601, 0x18, request)) // a retransmission is not relayed again
                // The next in-order byte is relayed.
                send(tcp(50005, 80, 601L + request.size, 0x18, "X".toByteArray()))
                assertEquals('X'.code, connection.getInputStream().read())
                service.destroy()
                // Destroying the service closes its side of the bridge, so the server reads end of
                // stream.
                assertEquals(-1, connection.getInputStream().read())
            }
        }
    }
}
