package com.velnerio.core.server

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID

/** Ids that come out the same every time from the same input. */
object MigrationIds {
    /** RFC 4122 version 5 (SHA-1) UUID of [name] in the [namespace] UUID. */
    fun uuid5(namespace: String, name: String): String {
        // Throws IllegalArgumentException when namespace is not UUID text.
        val ns = UUID.fromString(namespace)
        val sha = MessageDigest.getInstance("SHA-1")
        // The namespace's 16 bytes are hashed first, high half then low half, big-endian.
        sha.update(ByteBuffer.allocate(16).putLong(ns.mostSignificantBits).putLong(ns.leastSignificantBits).array())
        val hash = sha.digest(name.toByteArray(Charsets.UTF_8))
        // Sets the version nibble to 5, so 0xAB becomes 0x5B.
        hash[6] = (hash[6].toInt() and 0x0f or 0x50).toByte()
        // Sets the variant bits to 10, so 0xFF becomes 0xBF.
        hash[8] = (hash[8].toInt() and 0x3f or 0x80).toByte()
        // Only the first 16 of SHA-1's 20 bytes make the UUID.
        val b = ByteBuffer.wrap(hash, 0, 16)
        return UUID(b.long, b.long).toString()
    }
}
