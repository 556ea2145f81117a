package com.example.dotlessandroid

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import java.nio.ByteBuffer

class DnsTest : PhoneTest() {
    companion object {
        private lateinit var dnsmasq: Process

        /** The upstream resolver: Debian's dnsmasq on 127.0.0.1:53 with one fixed record. */
        @BeforeClass
        @JvmStatic
        fun startResolver() {
            dnsmasq = ProcessBuilder(
                "dnsmasq", "-k", "--no-resolv", "--no-hosts", "--listen-address=127.0.0.1", "--bind-interfaces",
                "--local=/example.test/", "--host-record=www.example.test,192.0.2.7", "--log-facility=-"
            ).redirectErrorStream(true).start()
            // Output and errors are merged and read until dnsmasq reports that it started, so no
            // test queries it before it listens; if the stream ends first, checkNotNull fails the
            // class.
            val log = dnsmasq.inputStream.bufferedReader()
            while (true) {
                val line = checkNotNull(log.readLine()) { "dnsmasq did not start" }
                if (line.contains("started")) break
            }
        }

        @AfterClass
        @JvmStatic
        fun stopResolver() {
            dnsmasq.destroy()
            // waitFor returns only once the process has exited.
            dnsmasq.waitFor()
        }
    }

    /**
     * The buffer holds 12 header bytes, name.length + 2 for the labels (one length byte per label
     * plus the root zero), 4 for type and class, and the additional bytes; "alice" gives 12 + 7 +
     * 4 = 23. The header sets only the recursion-desired flag. It counts one question, and one
     * additional record when additional is given.
     */
    fun query(port: Int, id: Int, name: String, type: Int = 1, additional: ByteArray = byteArrayOf()): ByteArray {
        val question = ByteBuffer.allocate(18 + name.length + additional.size)
            .putShort(id.toShort()).putShort(0x0100).putShort(1).putInt(0).putShort(if (additional.isEmpty()) 0 else 1)
        name.split(".").forEach { question.put(it.length.toByte()).put(it.toByteArray()) }
        question.put(0).putShort(type.toShort()).putShort(1).put(additional)
        // An 8-byte UDP header from port to 53, with a length covering itself and the message and
        // a zero checksum, which UDP over IPv4 takes as none.
        val udp = ByteBuffer.allocate(8 + question.position())
            .putShort(port.toShort()).putShort(53).putShort((8 + question.position()).toShort()).putShort(0)
            .put(question.array(), 0, question.position()).array()
        return ipv4(17, CLIENT, RESOLVER, udp)
    }

    /** Checks that the reply comes from 10.0.0.1:53 to the query's port with its id; returns the DNS message. */
    fun dnsReply(reply: ByteArray?, port: Int, id: Int): ByteArray {
        // The offsets assume a 20-byte IPv4 header: UDP ports at 20 and 22, UDP length at 24, and
        // the DNS id at 28, the first byte of the returned message.
        assertIpv4(reply!!, 17, RESOLVER, CLIENT)
        assertEquals(53, u16(reply, 20))
        assertEquals(port, u16(reply, 22))
        assertEquals(reply.size - 20, u16(reply, 24))
        assertEquals(id, u16(reply, 28))
        return reply.copyOfRange(28, reply.size)
    }

    /**
     * Expects ANCOUNT, at offset 6, to be 1 and takes the address from the last four bytes, so the
     * A record's data must end the message.
     */
    fun assertAnswer(dns: ByteArray, address: String) {
        assertEquals(1, u16(dns, 6))
        assertEquals(address, dns.copyOfRange(dns.size - 4, dns.size).joinToString(".") { (it.toInt() and 0xFF).toString() })
    }

    @Test
    fun dotlessNamesAreAnsweredWithTheStation() {
        for ((id, name) in listOf(0x1111 to "alice", 0x2222 to "bob.dotless")) {
            send(query(40000 + id, id, name))
            val dns = dnsReply(receive(), 40000 + id, id)
            // 0x8180 is a response with recursion desired and available and rcode 0.
            assertEquals(0x8180, u16(dns, 2))
            assertAnswer(dns, "10.0.0.3")
        }

        // An EDNS OPT record: root name, type 41, UDP size 1024 in the class field, zero TTL and
        // no data; the reply must echo it byte for byte after the answer.
        val opt = byteArrayOf(0, 0, 41, 4, 0, 0, 0, 0, 0, 0, 0)
        send(query(40007, 0x9999, "erin", additional = opt))
        val dns = dnsReply(receive(), 40007, 0x9999)
        assertEquals(listOf(1, 1, 0, 1), (4 until 12 step 2).map { u16(dns, it) })
        // With "erin" the question ends at 22, so the answer starts there with a pointer to the
        // name at offset 12, type A and class IN. TTL and length take bytes 28 to 33 and the
        // address 34 to 37, leaving the OPT record from 38.
        assertEquals(listOf(0xC00C, 1, 1), (22 until 28 step 2).map { u16(dns, it) })
        assertEquals("10.0.0.3.", (0 until 4).joinToString("") { "${dns[34 + it].toInt() and 0xFF}." })
        assertEquals(opt.toList(), dns.copyOfRange(38, dns.size).toList())
    }

    @Test
    fun aPacketThatIsNotIpv4GetsNoReplyAndTheLoopGoesOn() {
        val notIpv4 = query(40001, 0x3333, "carol")
        // 0x65 sets the version nibble to 6; receive then returns the reply for dave, so carol got
        // none and the loop kept reading.
        notIpv4[0] = 0x65
        send(notIpv4)
        send(query(40002, 0x4444, "dave"))
        assertAnswer(dnsReply(receive(), 40002, 0x4444), "10.0.0.3")
    }

    @Test
    fun otherNamesAreForwardedToTheUpstreamResolver() {
        send(query(40003, 0x5555, "www.example.test"))
        assertAnswer(dnsReply(receive(), 40003, 0x5555), "192.0.2.7")

        send(query(40004, 0x6666, "nobody.example.test"))
        // The low four bits are the rcode; 3 is NXDOMAIN, since dnsmasq answers example.test only
        // from its own records.
        assertEquals(3, u16(dnsReply(receive(), 40004, 0x6666), 2) and 0xF)
    }

    @Test
    fun queriesSentTogetherEachGetTheirOwnReply() {
        send(query(40005, 0x7777, "www.example.test", 1))
        send(query(40006, 0x8888, "www.example.test", 28))
        // Replies may come in either order, so they are keyed by the DNS id at offset 28.
        val replies = listOf(receive()!!, receive()!!).associateBy { u16(it, 28) }
        assertAnswer(dnsReply(replies[0x7777], 40005, 0x7777), "192.0.2.7")
        // Type 28 asks for AAAA, and the only record for the name is IPv4, so the answer count is
        // 0.
        assertEquals(0, u16(dnsReply(replies[0x8888], 40006, 0x8888), 6))
    }
}
