/*
 * A single UDP request and reply are exchanged through one 48-byte buffer, and the three
 * timestamps the server echoes are combined with the local send and receive moments. Those local
 * moments come from elapsedRealtime, so a wall-clock change while the request runs doesn't skew
 * the result. The results stay in the three properties until the next success; a failed request
 * leaves them unchanged.
 */
package com.briridor.common.utility

import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * A simple SNTP client (RFC 4330): [requestTime] asks a server for the time; on success
 * [ntpTime] is the network time in ms at the moment [ntpTimeReference] (elapsedRealtime).
 */
class SntpClient {
    /**
     * Derived as responseTime + clockOffset; the current network time is this plus
     * elapsedRealtime() minus ntpTimeReference.
     */
    var ntpTime: Long = 0
        private set
    var ntpTimeReference: Long = 0
        private set
    var roundTripTime: Long = 0
        private set

    fun requestTime(host: String, timeoutMs: Int): Boolean {
        return try {
            // use closes the socket on every path, including the early return false.
            DatagramSocket().use { socket ->
                socket.soTimeout = timeoutMs
                // The buffer is all zeros except the first byte and the transmit timestamp.
                val buffer = ByteArray(NTP_PACKET_SIZE)
                // Version 3, mode 3 (client).
                buffer[0] = (3 shl 3 or 3).toByte()
                val requestTime = System.currentTimeMillis()
                val requestTicks = SystemClock.elapsedRealtime()
                writeTimestamp(buffer, TRANSMIT_OFFSET, requestTime)
                socket.send(DatagramPacket(buffer, buffer.size, InetAddress.getByName(host), NTP_PORT))
                // The reply overwrites the request in the same buffer, so the fields read below
                // are the server's.
                val response = DatagramPacket(buffer, buffer.size)
                socket.receive(response)
                val responseTicks = SystemClock.elapsedRealtime()
                // For example, with a request at 1000 ms and 150 ms elapsed, responseTime is 1150.
                val responseTime = requestTime + (responseTicks - requestTicks)
                val mode = buffer[0].toInt() and 0x7
                val stratum = buffer[1].toInt() and 0xff
                // Only server (4) or broadcast (5) replies with a stratum from 1 to 15 are used.
                if (mode != 4 && mode != 5 || stratum == 0 || stratum > 15) return false
                val originate = readTimestamp(buffer, ORIGINATE_OFFSET)
                val receive = readTimestamp(buffer, RECEIVE_OFFSET)
                val transmit = readTimestamp(buffer, TRANSMIT_OFFSET)
                // For example, 150 ms elapsed minus 50 ms that the server held the packet gives
                // 100.
                roundTripTime = (responseTicks - requestTicks) - (transmit - receive)
                // For example, with originate 1000, receive 1600, transmit 1650 and response 1150,
                // the offset is (600 + 500) / 2 = 550, so ntpTime is 1700.
                val clockOffset = ((receive - originate) + (transmit - responseTime)) / 2
                ntpTime = responseTime + clockOffset
                ntpTimeReference = responseTicks
                true
            }
        } catch (e: Exception) {
            // Any failure, including an unknown host or a timeout after timeoutMs, returns false.
            Logger.Forest.d("SNTP request to $host failed: ${e.message}")
            false
        }
    }

    private fun readTimestamp(buffer: ByteArray, offset: Int): Long {
        var seconds = 0L
        var fraction = 0L
        for (i in 0..3) seconds = seconds shl 8 or (buffer[offset + i].toLong() and 0xff)
        for (i in 4..7) fraction = fraction shl 8 or (buffer[offset + i].toLong() and 0xff)
        // The low 32 bits are a fraction of a second: 0x80000000 gives 500 ms.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L
    }

    private fun writeTimestamp(buffer: ByteArray, offset: Int, time: Long) {
        val seconds = time / 1000 + OFFSET_1900_TO_1970
        // For example, time 1500 gives fraction 500 * 2^32 / 1000 = 0x80000000.
        val fraction = time % 1000 * 0x100000000L / 1000
        for (i in 0..3) buffer[offset + i] = (seconds shr (24 - 8 * i)).toByte()
        for (i in 0..3) buffer[offset + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
    }

    companion object {
        private const val NTP_PORT = 123
        private const val NTP_PACKET_SIZE = 48
        private const val ORIGINATE_OFFSET = 24
        private const val RECEIVE_OFFSET = 32
        private const val TRANSMIT_OFFSET = 40
        // Seconds from 1900 (NTP's epoch) to 1970.
        private const val OFFSET_1900_TO_1970 = (365L * 70 + 17) * 24 * 60 * 60
    }
}
