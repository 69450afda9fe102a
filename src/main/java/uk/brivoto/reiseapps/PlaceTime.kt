/*
 * Estimates the offset between the device clock and an NTP server with one UDP query, then applies
 * it to timestamps and calendars. sync blocks the calling thread and stores the offset in volatile
 * fields. nowMs and calendar read the offset and use the plain device clock while it is null.
 * countryZone returns a zone only when a country has exactly one canonical zone.
 */
package uk.brivoto.reiseapps

import android.icu.util.TimeZone
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Calendar
import java.util.TimeZone as TZ

object PlaceTime {

    @Volatile
    var offsetMs: Long? = null

    @Volatile
    private var lastSync = 0L

    fun sync() {
        // Skips the query while an offset exists and the last success is under six hours old (6 ×
        // 3,600,000 ms).
        if (offsetMs != null && System.currentTimeMillis() - lastSync < 6 * 3_600_000L) return
        try {
            DatagramSocket().use { socket ->
                socket.soTimeout = 3000
                val host = InetAddress.getByName("time.cloudflare.com")
                val request = ByteArray(48).also { it[0] = 0x1B } // LI=0, VN=3, Mode=3 (client)
                val t0 = System.currentTimeMillis()
                socket.send(DatagramPacket(request, request.size, host, 123))
                val response = DatagramPacket(ByteArray(48), 48)
                socket.receive(response)
                val t3 = System.currentTimeMillis()
                val serverTimeMs = readNtpTimeMs(response.data, 40)
                if (serverTimeMs > 0) {
                    // Assumes symmetric delay: server time plus half the round trip, minus local
                    // receive time. For example, with server 1000, t0 900 and t3 940, the offset
                    // is 1000 + 20 − 940 = 80 ms.
                    offsetMs = (serverTimeMs + (t3 - t0) / 2) - t3
                    lastSync = t3
                }
            }
        } catch (_: Exception) {
            // Offline — Geräteuhr bleibt bestehen
        }
    }

    private fun readNtpTimeMs(buf: ByteArray, offset: Int): Long {
        var seconds = 0L
        // Reads big-endian 32-bit seconds, then the 32-bit fraction, from the transmit timestamp
        // at byte 40. The fraction times 1000 / 2^32 gives milliseconds.
        for (i in 0 until 4) seconds = (seconds shl 8) or (buf[offset + i].toLong() and 0xFF)
        var fraction = 0L
        for (i in 4 until 8) fraction = (fraction shl 8) or (buf[offset + i].toLong() and 0xFF)
        // NTP-Epoche 1900 → Unix-Epoche 1970
        return (seconds - 2_208_988_800L) * 1000L + (fraction * 1000L) / 0x1_0000_0000L
    }

    /** Aktuelle NTP-korrigierte Zeit, sonst Geräteuhr. */
    fun nowMs(): Long = System.currentTimeMillis() + (offsetMs ?: 0L)

    /** Eine Zeitzone für einen ISO-Ländercode (z. B. "FR") – nur bei eindeutigen Ländern. */
    fun countryZone(code: String?): String? {
        if (code.isNullOrBlank() || code.length != 2) return null
        return TimeZone.getAvailableIDs(TimeZone.SystemTimeZoneType.CANONICAL_LOCATION, code.uppercase(), null)
            .singleOrNull()
    }

    /** Kalender in der Zeitzone eines Landes, sonst Gerätezeitzone. */
    fun calendar(zone: String?): Calendar =
        Calendar.getInstance(if (zone != null) TZ.getTimeZone(zone) else TZ.getDefault()).apply {
            timeInMillis = nowMs()
        }
}
