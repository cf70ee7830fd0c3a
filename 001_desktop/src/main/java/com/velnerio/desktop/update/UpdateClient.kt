package com.velnerio.desktop.update

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Checks a file already on disk against the release's size and SHA-256 hash.
 */
fun verifyFile(file: File, release: UpdateRelease): FileCheck {
    // A missing path or a size mismatch is reported before any hashing.
    if (!file.isFile || file.length() != release.size) return FileCheck.WRONG_SIZE
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { input ->
        val buffer = ByteArray(262144)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
        }
    }
    // Each byte becomes two lowercase hex digits, matching the manifest's format; 0x0a gives "0a".
    val hex = digest.digest().joinToString("") { "%02x".format(it) }
    return if (hex == release.sha256) FileCheck.OK else FileCheck.WRONG_HASH
}
