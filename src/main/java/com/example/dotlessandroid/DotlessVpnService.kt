/*
 * Runs a VPN whose tunnel carries only traffic for two virtual addresses, and reads raw IPv4
 * packets from it on one worker thread. UDP queries to port 53 for a name with no dot, after a
 * ".dotless" suffix is trimmed, get a built A record pointing at 10.0.0.3. Other queries are sent
 * to an upstream resolver and the reply is re-wrapped. TCP SYNs to port 443 get a reset, while
 * port 80 connections are ended by a small hand-built TCP stack that relays payload to a local
 * port 8080 socket and turns its responses into packets. The worker, relay, reader and DNS threads
 * share one output stream, so every write holds its lock.
 */
package com.example.dotlessandroid

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class DotlessVpnService : VpnService() {

    companion object {
        private const val TAG = "DotlessVPN"
        /**
         * Intent extra key read in onStartCommand; when present, its string replaces upstreamDns.
         */
        const val EXTRA_UPSTREAM_DNS = "upstream_dns"
        /**
         * Source address of every built TCP packet and the address given in dotless DNS answers;
         * the Builder routes it into the tunnel.
         */
        private val VIRTUAL_STATION_IP = byteArrayOf(10, 0, 0, 3)
    }

    /**
     * Volatile because onStartCommand and onDestroy write it while the worker and socket reader
     * loops read it; clearing it ends those loops once their current blocking read returns.
     */
    @Volatile private var isRunning = false
    /**
     * Passed to InetAddress.getByName for each forwarded query, so it may be a host name or a
     * literal address.
     */
    private var upstreamDns = "8.8.8.8"
    private var vpnInterface: ParcelFileDescriptor? = null
    
    // Active target TCP Sessions
    private data class TcpSession(
        var clientSeq: Long = 0,
        var serverSeq: Long = 1000,
        var targetPort: Int = 80,
        var localSocket: Socket? = null,
        var relay: Thread? = null
    )
    /**
     * Keyed by the client's TCP source port alone. A new SYN from the same port closes and
     * replaces the old session. serverSeq starts at 1000 and the SYN-ACK uses one number, so the
     * first server data byte carries seq 1001.
     */
    private val sessions = ConcurrentHashMap<Int, TcpSession>()

    /**
     * Each start command may change the resolver, but the loop is started only while isRunning is
     * false. START_STICKY asks the system to restart the service if it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        upstreamDns = intent?.getStringExtra(EXTRA_UPSTREAM_DNS) ?: upstreamDns
        if (!isRunning) {
            isRunning = true
            startDnsLoop()
        }
        return START_STICKY
    }

    /**
     * The flag is cleared before sockets are closed so reader loops stop instead of continuing.
     * Close errors are swallowed per session so one failure does not skip the rest.
     */
    override fun onDestroy() {
        isRunning = false
        sessions.values.forEach {
            try {
                it.localSocket?.close()
            } catch (_: Exception) {}
        }
        sessions.clear()
        vpnInterface?.close()
        super.onDestroy()
    }

    private fun startDnsLoop() {
        thread(name = "DotlessDnsWorker", start = true) {
            try {
                // Only the two /32 routes enter the tunnel, so all other traffic bypasses it.
                // Blocking mode makes each read wait for a packet.
                val builder = Builder()
                    .setSession("Dotless Sovereign Resolver")
                    .addAddress("10.0.0.2", 24)
                    .addDnsServer("10.0.0.1") // Virtual DNS resolver
                    .addRoute("10.0.0.1", 32) // Force DNS queries to TUN
                    .addRoute("10.0.0.3", 32) // Ensure virtual station IP routes back through TUN
                    .setBlocking(true)

                // Excluding this app keeps its own upstream DNS and local 8080 sockets out of the
                // tunnel. A failure is only logged and setup goes on.
                try {
                    builder.addDisallowedApplication(packageName)
                } catch (e: Exception) {
                    Log.w(TAG, "addDisallowedApplication warning: ${e.message}")
                }

                // establish returns null when the app is not prepared for VPN use, and the thread
                // then exits without reading.
                vpnInterface = builder.establish()
                val fd = vpnInterface?.fileDescriptor ?: return@thread

                val inputStream = FileInputStream(fd)
                val outputStream = FileOutputStream(fd)
                // The worker reuses this buffer for every packet, so any handler that passes bytes
                // to another thread copies them first.
                val buffer = ByteArray(4096)

                Log.i(TAG, "[+] Sovereign Split DNS & TCP Bridge Active")

                while (isRunning) {
                    val length = inputStream.read(buffer)
                    if (length > 0) {
                        val versionAndIhl = buffer[0]
                        // The version is the high nibble of byte 0; anything but IPv4 is dropped.
                        val ipVersion = (versionAndIhl.toInt() and 0xF0) shr 4
                        if (ipVersion != 4) continue

                        // IHL counts 32-bit words, so 0x45 gives 5 * 4 = 20. The +8 check makes
                        // the port bytes and a full UDP header readable before they are indexed.
                        val ipHeaderLen = (versionAndIhl.toInt() and 0x0F) * 4
                        if (ipHeaderLen < 20 || length < ipHeaderLen + 8) continue
                        val protocol = buffer[9].toInt()

                        if (protocol == 6) { // TCP
                            // The destination port is bytes 2 and 3 of the transport header. Both
                            // TCP branches also need a full 20-byte TCP header.
                            val dstPort = ((buffer[ipHeaderLen + 2].toInt() and 0xFF) shl 8) or (buffer[ipHeaderLen + 3].toInt() and 0xFF)
                            if (dstPort == 80 && length >= ipHeaderLen + 20) {
                                // TCP starts right after the IP header, so ipHeaderLen is passed
                                // as both header length and TCP offset.
                                handleTcpTraffic(buffer, length, ipHeaderLen, ipHeaderLen, dstPort, outputStream)
                            } else if (dstPort == 443 && length >= ipHeaderLen + 20) {
                                handleTcpRst(buffer, ipHeaderLen, ipHeaderLen, dstPort, outputStream)
                            }
                        } else if (protocol == 17) { // UDP
                            val dstPort = ((buffer[ipHeaderLen + 2].toInt() and 0xFF) shl 8) or (buffer[ipHeaderLen + 3].toInt() and 0xFF)
                            if (dstPort == 53) {
                                val dnsStart = ipHeaderLen + 8
                                // At least one byte must follow the UDP header before the query is
                                // parsed.
                                if (length > dnsStart) {
                                    handleDnsQuery(buffer, length, ipHeaderLen, dnsStart, outputStream)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "VPN Engine error: ${e.message}", e)
            }
        }
    }

    /**
     * Only a SYN gets a reply; later segments to 443 are dropped. The RST+ACK uses seq 0 and
     * acknowledges the SYN, so a SYN with seq 5000 is answered with ack 5001. A SYN with seq
     * 4294967295 gives ack 2^32, which write32 writes as 0.
     */
    private fun handleTcpRst(packet: ByteArray, ipHeaderLen: Int, tcpHeaderStart: Int, destPort: Int, out: FileOutputStream) {
        val srcPort = ((packet[tcpHeaderStart].toInt() and 0xFF) shl 8) or (packet[tcpHeaderStart + 1].toInt() and 0xFF)
        val seq = read32(packet, tcpHeaderStart + 4)
        val flags = packet[tcpHeaderStart + 13].toInt()
        val isSyn = (flags and 0x02) != 0

        if (isSyn) {
            // Send RST back to client on port 443
            val rstPacket = craftTcpPacket(
                srcIp = VIRTUAL_STATION_IP,
                dstIp = packet.copyOfRange(12, 16),
                srcPort = destPort,
                dstPort = srcPort,
                seq = 0,
                ack = seq + 1,
                flags = 0x14, // RST + ACK
                payload = byteArrayOf()
            )
            synchronized(out) {
                out.write(rstPacket)
            }
            Log.i(TAG, "[TCP_RESET] Reset port 443 -> Chrome falls back to port 80")
        }
    }

    /**
     * Handles segments in order: RST, then SYN, then payload or FIN for a known session. A segment
     * with no payload and no FIN, such as a bare ACK, is ignored.
     */
    private fun handleTcpTraffic(packet: ByteArray, length: Int, ipHeaderLen: Int, tcpHeaderStart: Int, destPort: Int, out: FileOutputStream) {
        val srcPort = ((packet[tcpHeaderStart].toInt() and 0xFF) shl 8) or (packet[tcpHeaderStart + 1].toInt() and 0xFF)
        val seq = read32(packet, tcpHeaderStart + 4)
        val clientIp = packet.copyOfRange(12, 16)
        // Data offset is the high nibble of byte 12 times four, so 0x80 gives a 32-byte header
        // with options that the payload start skips.
        val tcpHdrLen = ((packet[tcpHeaderStart + 12].toInt() and 0xF0) shr 4) * 4
        val flags = packet[tcpHeaderStart + 13].toInt()
        val isSyn = (flags and 0x02) != 0
        val isFin = (flags and 0x01) != 0
        val isRst = (flags and 0x04) != 0
        val payloadStart = tcpHeaderStart + tcpHdrLen
        val payloadLen = length - payloadStart

        // Rejects a header shorter than 20 bytes or one that claims more bytes than were read;
        // payloadLen may be zero here.
        if (tcpHdrLen < 20 || payloadStart > length) return

        if (isRst) {
            sessions.remove(srcPort)?.localSocket?.close()
            return
        }

        // Every SYN starts fresh, including a retransmitted one, and closes any socket of the old
        // session.
        if (isSyn) {
            sessions.remove(srcPort)?.localSocket?.close()
            // The SYN uses one sequence number. For a SYN with seq 7000, clientSeq becomes 7001
            // and the SYN-ACK carries seq 1000 and ack 7001.
            val session = TcpSession(
                clientSeq = seq + 1,
                serverSeq = 1000,
                targetPort = destPort
            )
            sessions[srcPort] = session

            val synAck = craftTcpPacket(
                srcIp = VIRTUAL_STATION_IP,
                dstIp = clientIp,
                srcPort = destPort,
                dstPort = srcPort,
                seq = session.serverSeq,
                ack = session.clientSeq,
                flags = 0x12, // SYN + ACK
                payload = byteArrayOf()
            )
            // Raised after the SYN-ACK is built because its SYN flag uses the number that was just
            // sent.
            session.serverSeq++
            synchronized(out) {
                out.write(synAck)
            }
            Log.i(TAG, "[TCP_BRIDGE] Sent SYN-ACK for port $destPort to client port $srcPort")
            return
        }

        // A segment for a port with no session is dropped without a reply.
        val session = sessions[srcPort] ?: return

        if (payloadLen > 0) {
            // Only the next expected segment is relayed; a retransmitted or early one is just acknowledged
            val inOrder = seq == (session.clientSeq and 0xFFFFFFFFL)
            if (inOrder) session.clientSeq = seq + payloadLen

            // Every data segment is acked, in order or not, with the current ack point.
            val ackPacket = craftTcpPacket(
                srcIp = VIRTUAL_STATION_IP,
                dstIp = clientIp,
                srcPort = session.targetPort,
                dstPort = srcPort,
                seq = session.serverSeq,
                ack = session.clientSeq,
                flags = 0x10, // ACK
                payload = byteArrayOf()
            )
            synchronized(out) {
                out.write(ackPacket)
            }

            if (!inOrder) return
            // Copied because the worker reuses the buffer while this relay thread runs later.
            val requestPayload = packet.copyOfRange(payloadStart, payloadStart + payloadLen)
            val previous = session.relay
            // Each in-order segment gets its own relay thread that waits on the one before it.
            // Socket writes then follow arrival order without blocking the packet loop.
            session.relay = thread {
                try {
                    previous?.join() // Relays keep the order of their segments
                    // The session lock ensures concurrent relays create at most one socket per
                    // session.
                    val sock = synchronized(session) {
                        val current = session.localSocket
                        if (current == null || current.isClosed) {
                            // The connect happens inside the relay thread, so a slow local server
                            // never stalls the worker.
                            val newSock = Socket("", 8080)
                            newSock.tcpNoDelay = true
                            session.localSocket = newSock

                            // Relays the local server's responses back to the client
                            thread {
                                try {
                                    val inputStream = newSock.getInputStream()
                                    val respBuffer = ByteArray(4096)
                                    while (isRunning) {
                                        val read = inputStream.read(respBuffer)
                                        // End of stream from the local server leaves the loop and
                                        // sends FIN+ACK, which uses one sequence number.
                                        if (read == -1) break
                                        val dataPayload = respBuffer.copyOf(read)
                                        val dataPacket = craftTcpPacket(
                                            srcIp = VIRTUAL_STATION_IP,
                                            dstIp = clientIp,
                                            srcPort = session.targetPort,
                                            dstPort = srcPort,
                                            seq = session.serverSeq,
                                            ack = session.clientSeq,
                                            flags = 0x18, // PSH + ACK
                                            payload = dataPayload
                                        )
                                        session.serverSeq += dataPayload.size
                                        synchronized(out) {
                                            out.write(dataPacket)
                                        }
                                    }
                                    val finPacket = craftTcpPacket(
                                        srcIp = VIRTUAL_STATION_IP,
                                        dstIp = clientIp,
                                        srcPort = session.targetPort,
                                        dstPort = srcPort,
                                        seq = session.serverSeq,
                                        ack = session.clientSeq,
                                        flags = 0x11, // FIN + ACK
                                        payload = byteArrayOf()
                                    )
                                    session.serverSeq++
                                    synchronized(out) {
                                        out.write(finPacket)
                                    }
                                } catch (e: Exception) {
                                    Log.e(TAG, "Socket reader loop error: ${e.message}")
                                } finally {
                                    // Runs whether the loop ended normally or by error, so the
                                    // socket is closed and the session dropped in both cases.
                                    session.localSocket?.close()
                                    sessions.remove(srcPort)
                                }
                            }
                            newSock
                        } else {
                            current
                        }
                    }
                    // Reached only after earlier relays of this session finished, which keeps
                    // request bytes in order.
                    sock.outputStream.write(requestPayload)
                    sock.outputStream.flush()
                } catch (e: Exception) {
                    // The client was already acked, so a failed write is only logged.
                    Log.e(TAG, "Relay to 8080 error: ${e.message}")
                }
            }
        } else if (isFin) {
            // Reached only by a FIN with no payload. The FIN uses one number, and one FIN+ACK both
            // acks it and closes our side. Closing the socket then ends the session's reader
            // thread.
            session.clientSeq = seq + 1
            val finAckPacket = craftTcpPacket(
                srcIp = VIRTUAL_STATION_IP,
                dstIp = clientIp,
                srcPort = session.targetPort,
                dstPort = srcPort,
                seq = session.serverSeq,
                ack = session.clientSeq,
                flags = 0x11, // FIN + ACK
                payload = byteArrayOf()
            )
            synchronized(out) {
                out.write(finAckPacket)
            }
            sessions.remove(srcPort)?.localSocket?.close()
        }
    }

    private fun handleDnsQuery(packet: ByteArray, totalLen: Int, ipHeaderLen: Int, dnsStart: Int, out: FileOutputStream) {
        // The question name follows the 12-byte DNS header. Copying to totalLen makes the parser
        // stop at the packet's end, not in stale buffer bytes.
        val domain = extractDomainName(packet.copyOf(totalLen), dnsStart + 12)
        val cleanedDomain = domain.removeSuffix(".dotless").removeSuffix(".")
        
        Log.i(TAG, "[QUERY] Caught DNS query: '$cleanedDomain' (raw: '$domain')")

        // "printer.dotless." and "printer" both match; "example.com" and the empty root name are
        // forwarded. A match is answered with an A record whatever type was asked.
        if (cleanedDomain.isNotEmpty() && !cleanedDomain.contains(".")) {
            Log.i(TAG, "[MATCH] Dotless handle detected: '$cleanedDomain'. Answering with 10.0.0.3.")
            val responsePacket = craftDnsResponse(packet, totalLen, ipHeaderLen, dnsStart, VIRTUAL_STATION_IP)
            synchronized(out) {
                out.write(responsePacket)
            }
        } else {
            // Copied because forwarding runs on another thread; the same copy serves as both
            // packet and original.
            val copy = packet.copyOf(totalLen)
            forwardUpstreamDns(copy, dnsStart, totalLen - dnsStart, out, copy, ipHeaderLen)
        }
    }

    /**
     * Reads length-prefixed labels until a zero byte, the end of data, or a label that would run
     * past the end. The bytes 7 "printer" 7 "dotless" 0 give "printer.dotless".
     */
    private fun extractDomainName(data: ByteArray, startOffset: Int): String {
        val parts = mutableListOf<String>()
        var offset = startOffset
        while (offset < data.size) {
            val len = data[offset].toInt() and 0xFF
            if (len == 0) break
            offset++
            if (offset + len > data.size) break
            parts.add(String(data, offset, len, Charsets.UTF_8))
            offset += len
        }
        return parts.joinToString(".")
    }

    private fun craftDnsResponse(srcPacket: ByteArray, len: Int, ipHeaderLen: Int, dnsStart: Int, resolvedIp: ByteArray): ByteArray {
        // The reply grows by 16 bytes for one answer: 2 name pointer, 2 type, 2 class, 4 TTL, 2
        // length and 4 address.
        val resp = ByteArray(len + 16)
        System.arraycopy(srcPacket, 0, resp, 0, len)

        // Swaps the source and destination IPv4 addresses so the reply goes back to the querier.
        for (i in 0 until 4) {
            val tmp = resp[12 + i]
            resp[12 + i] = resp[16 + i]
            resp[16 + i] = tmp
        }

        // Swaps the UDP ports, so the reply comes from port 53.
        for (i in 0 until 2) {
            val tmp = resp[ipHeaderLen + i]
            resp[ipHeaderLen + i] = resp[ipHeaderLen + 2 + i]
            resp[ipHeaderLen + 2 + i] = tmp
        }

        // Flags 0x8180 mark a response with recursion desired and available and no error.
        resp[dnsStart + 2] = 0x81.toByte()
        resp[dnsStart + 3] = 0x80.toByte()
        // Sets the answer count to 1; question and additional counts stay as in the query.
        resp[dnsStart + 6] = 0x00.toByte()
        resp[dnsStart + 7] = 0x01.toByte()

        // The answer goes right after the question; any additional record moves behind it
        var ptr = dnsStart + 12
        // Walks the question labels to their zero byte; +5 then skips it plus QTYPE and QCLASS.
        // With ipHeaderLen 20 the name starts at 40, "printer.dotless" ends at 56, and ptr becomes
        // 61.
        while (ptr < len && srcPacket[ptr].toInt() != 0) ptr += (srcPacket[ptr].toInt() and 0xFF) + 1
        ptr = minOf(ptr + 5, len)
        // Moves any records after the question 16 bytes later to make room. With len 72, an
        // 11-byte record at 61 lands at 77 through 87.
        System.arraycopy(srcPacket, ptr, resp, ptr + 16, len - ptr)
        // 0xC00C points to offset 12 of the DNS message, where the question name begins.
        resp[ptr++] = 0xC0.toByte() // Pointer to question name
        resp[ptr++] = 0x0C.toByte()
        resp[ptr++] = 0x00.toByte() // Type A
        resp[ptr++] = 0x01.toByte()
        resp[ptr++] = 0x00.toByte() // Class IN
        resp[ptr++] = 0x01.toByte()
        resp[ptr++] = 0x00.toByte() // TTL 60
        resp[ptr++] = 0x00.toByte()
        resp[ptr++] = 0x00.toByte()
        resp[ptr++] = 0x3C.toByte()
        resp[ptr++] = 0x00.toByte() // Length 4
        resp[ptr++] = 0x04.toByte()
        System.arraycopy(resolvedIp, 0, resp, ptr, 4)

        val newTotalLen = len + 16
        // The IP total length and the UDP length both grow by the 16 added bytes.
        resp[2] = ((newTotalLen shr 8) and 0xFF).toByte()
        resp[3] = (newTotalLen and 0xFF).toByte()

        val udpLen = newTotalLen - ipHeaderLen
        resp[ipHeaderLen + 4] = ((udpLen shr 8) and 0xFF).toByte()
        resp[ipHeaderLen + 5] = (udpLen and 0xFF).toByte()

        // The IP checksum is recomputed over the header with its own field zeroed, folding carries
        // back into 16 bits.
        resp[10] = 0
        resp[11] = 0

        var sum = 0
        for (i in 0 until ipHeaderLen step 2) {
            sum += ((resp[i].toInt() and 0xFF) shl 8) or (resp[i + 1].toInt() and 0xFF)
        }
        while ((sum shr 16) > 0) {
            sum = (sum and 0xFFFF) + (sum shr 16)
        }
        val checksum = sum.inv() and 0xFFFF
        resp[10] = ((checksum shr 8) and 0xFF).toByte()
        resp[11] = (checksum and 0xFF).toByte()

        // A zero UDP checksum means, in IPv4, that none was computed.
        resp[ipHeaderLen + 6] = 0
        resp[ipHeaderLen + 7] = 0

        return resp.copyOf(newTotalLen)
    }

    /**
     * Always builds a 20-byte IPv4 header and a 20-byte TCP header with no options, ID 0 and TTL
     * 64, around the given payload.
     */
    private fun craftTcpPacket(
        srcIp: ByteArray,
        dstIp: ByteArray,
        srcPort: Int,
        dstPort: Int,
        seq: Long,
        ack: Long,
        flags: Int,
        payload: ByteArray
    ): ByteArray {
        val ipHeaderLen = 20
        val tcpHeaderLen = 20
        val totalLen = ipHeaderLen + tcpHeaderLen + payload.size
        val pkt = ByteArray(totalLen)

        // Build IPv4 Header
        pkt[0] = 0x45.toByte()
        pkt[1] = 0x00.toByte()
        pkt[2] = ((totalLen shr 8) and 0xFF).toByte()
        pkt[3] = (totalLen and 0xFF).toByte()
        pkt[4] = 0x00.toByte()
        pkt[5] = 0x00.toByte()
        // 0x40 in byte 6 sets the Don't Fragment bit.
        pkt[6] = 0x40.toByte()
        pkt[7] = 0x00.toByte()
        pkt[8] = 64.toByte() // TTL
        pkt[9] = 6.toByte() // TCP

        System.arraycopy(srcIp, 0, pkt, 12, 4)
        System.arraycopy(dstIp, 0, pkt, 16, 4)

        // Runs once all IP fields are set; the checksum covers only bytes 0 to 19, so the TCP
        // bytes written later do not change it.
        var sum = 0
        for (i in 0 until ipHeaderLen step 2) {
            sum += ((pkt[i].toInt() and 0xFF) shl 8) or (pkt[i + 1].toInt() and 0xFF)
        }
        while ((sum shr 16) > 0) {
            sum = (sum and 0xFFFF) + (sum shr 16)
        }
        val checksum = sum.inv() and 0xFFFF
        pkt[10] = ((checksum shr 8) and 0xFF).toByte()
        pkt[11] = (checksum and 0xFF).toByte()

        // Build TCP Header
        pkt[20] = ((srcPort shr 8) and 0xFF).toByte()
        pkt[21] = (srcPort and 0xFF).toByte()
        pkt[22] = ((dstPort shr 8) and 0xFF).toByte()
        pkt[23] = (dstPort and 0xFF).toByte()

        // write32 keeps the low 32 bits, so sequence values past 2^32 wrap.
        write32(pkt, 24, seq)
        write32(pkt, 28, ack)
        pkt[32] = 0x50.toByte() // Data offset = 5
        pkt[33] = flags.toByte()
        // Always advertises the fixed window of 65535 bytes.
        pkt[34] = 0xFF.toByte() // Window Size 65535
        pkt[35] = 0xFF.toByte()

        if (payload.isNotEmpty()) {
            System.arraycopy(payload, 0, pkt, 40, payload.size)
        }

        // TCP Checksum calculation
        val pseudoLen = tcpHeaderLen + payload.size
        var tcpSum = 0
        // Src IP
        tcpSum += ((srcIp[0].toInt() and 0xFF) shl 8) or (srcIp[1].toInt() and 0xFF)
        tcpSum += ((srcIp[2].toInt() and 0xFF) shl 8) or (srcIp[3].toInt() and 0xFF)
        // Dst IP
        tcpSum += ((dstIp[0].toInt() and 0xFF) shl 8) or (dstIp[1].toInt() and 0xFF)
        tcpSum += ((dstIp[2].toInt() and 0xFF) shl 8) or (dstIp[3].toInt() and 0xFF)
        tcpSum += 6
        tcpSum += pseudoLen

        // TCP Header + Payload
        for (i in ipHeaderLen until (ipHeaderLen + pseudoLen - 1) step 2) {
            tcpSum += ((pkt[i].toInt() and 0xFF) shl 8) or (pkt[i + 1].toInt() and 0xFF)
        }
        if (pseudoLen % 2 != 0) {
            tcpSum += (pkt[ipHeaderLen + pseudoLen - 1].toInt() and 0xFF) shl 8
        }
        while ((tcpSum shr 16) > 0) {
            tcpSum = (tcpSum and 0xFFFF) + (tcpSum shr 16)
        }
        val tcpCheck = tcpSum.inv() and 0xFFFF
        pkt[36] = ((tcpCheck shr 8) and 0xFF).toByte()
        pkt[37] = (tcpCheck and 0xFF).toByte()

        return pkt
    }

    /**
     * Returns the big-endian unsigned value as a Long in 0 to 2^32 - 1, so seq + 1 cannot turn
     * negative.
     */
    private fun read32(buf: ByteArray, offset: Int): Long {
        return ((buf[offset].toLong() and 0xFF) shl 24) or
               ((buf[offset + 1].toLong() and 0xFF) shl 16) or
               ((buf[offset + 2].toLong() and 0xFF) shl 8) or
               (buf[offset + 3].toLong() and 0xFF)
    }

    /**
     * Writes only the low 32 bits, big-endian.
     */
    private fun write32(buf: ByteArray, offset: Int, value: Long) {
        buf[offset] = ((value shr 24) and 0xFF).toByte()
        buf[offset + 1] = ((value shr 16) and 0xFF).toByte()
        buf[offset + 2] = ((value shr 8) and 0xFF).toByte()
        buf[offset + 3] = (value and 0xFF).toByte()
    }

    /**
     * Each query gets its own thread and socket. protect keeps the socket's traffic out of the
     * tunnel, and only the DNS message after the UDP header is sent. On a timeout or any error
     * nothing is written back.
     */
    private fun forwardUpstreamDns(packet: ByteArray, dnsStart: Int, dnsLen: Int, out: FileOutputStream, origPacket: ByteArray, ipHeaderLen: Int) {
        thread {
            var socket: DatagramSocket? = null
            try {
                socket = DatagramSocket()
                protect(socket)
                val address = InetAddress.getByName(upstreamDns)
                val outPacket = DatagramPacket(packet, dnsStart, dnsLen, address, 53)
                socket.send(outPacket)

                // receive cuts a reply longer than 2048 bytes to that size.
                val respBuf = ByteArray(2048)
                val respPacket = DatagramPacket(respBuf, respBuf.size)
                // Waits at most 3 seconds for a reply.
                socket.soTimeout = 3000
                socket.receive(respPacket)

                // The new packet is the query's IP header, including any options, plus a UDP
                // header and the reply.
                val resp = ByteArray(ipHeaderLen + 8 + respPacket.length)
                System.arraycopy(origPacket, 0, resp, 0, ipHeaderLen)

                // Swaps the addresses so the packet returns to the querier.
                for (i in 0 until 4) {
                    val tmp = resp[12 + i]
                    resp[12 + i] = resp[16 + i]
                    resp[16 + i] = tmp
                }
                // The UDP header was not copied, so the swapped ports come from the original packet
                for (i in 0 until 2) {
                    val tmp = origPacket[ipHeaderLen + i]
                    resp[ipHeaderLen + i] = origPacket[ipHeaderLen + 2 + i]
                    resp[ipHeaderLen + 2 + i] = tmp
                }

                val newTotalLen = resp.size
                // Length fields describe the new packet, not the query.
                resp[2] = ((newTotalLen shr 8) and 0xFF).toByte()
                resp[3] = (newTotalLen and 0xFF).toByte()
                val udpLen = newTotalLen - ipHeaderLen
                resp[ipHeaderLen + 4] = ((udpLen shr 8) and 0xFF).toByte()
                resp[ipHeaderLen + 5] = (udpLen and 0xFF).toByte()

                // Recomputes the IP header checksum with its field zeroed, as in craftDnsResponse.
                resp[10] = 0
                resp[11] = 0
                var sum = 0
                for (i in 0 until ipHeaderLen step 2) {
                    sum += ((resp[i].toInt() and 0xFF) shl 8) or (resp[i + 1].toInt() and 0xFF)
                }
                while ((sum shr 16) > 0) {
                    sum = (sum and 0xFFFF) + (sum shr 16)
                }
                val cs = sum.inv() and 0xFFFF
                resp[10] = ((cs shr 8) and 0xFF).toByte()
                resp[11] = (cs and 0xFF).toByte()

                // Zero means no UDP checksum in IPv4.
                resp[ipHeaderLen + 6] = 0
                resp[ipHeaderLen + 7] = 0

                // Reply bytes go after the 8-byte UDP header.
                System.arraycopy(respPacket.data, 0, resp, ipHeaderLen + 8, respPacket.length)
                synchronized(out) {
                    out.write(resp)
                }
            } catch (_: Exception) {
            } finally {
                // Closed whether the reply arrived, timed out or failed.
                socket?.close()
            }
        }
    }
}
