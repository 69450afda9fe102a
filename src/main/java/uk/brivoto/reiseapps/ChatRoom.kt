package uk.brivoto.reiseapps

import java.security.MessageDigest

/**
 * Chat-Raum-ID für einen Pride: die ersten 16 Hex-Zeichen der
 * SHA-256 über Name, Land und Start.
 */
object ChatRoom {
    fun id(p: Pride): String {
        val d = MessageDigest.getInstance("SHA-256")
            .digest("${p.name}|${p.cc}|${p.start}".toByteArray())
        // "%02x" keeps leading zeros; 16 hex chars are the first 8 digest bytes.
        return d.joinToString("") { "%02x".format(it) }.take(16)
    }
}
