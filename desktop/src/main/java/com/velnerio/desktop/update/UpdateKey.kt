package com.velnerio.desktop.update

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Verifies whether a manifest was signed with [publicKey], over exactly the
 * bytes given.
 */
class UpdateKey(private val publicKey: PublicKey) {

    /**
     * Verification is over the exact bytes; re-serialized JSON would not verify.
     */
    fun verifies(manifestBytes: ByteArray, signatureBase64: String): Boolean = try {
        // Surrounding whitespace, such as a trailing newline, is trimmed before decoding.
        val raw = Base64.getDecoder().decode(signatureBase64.trim())
        Signature.getInstance("Ed25519").run {
            initVerify(publicKey)
            update(manifestBytes)
            verify(raw)
        }
    } catch (e: Exception) {
        // Bad base64 in the signature — that's "refused", not a crash of the check.
        false
    }

    companion object {
        const val RESOURCE = "/update-key.pub"

        /** DER SubjectPublicKeyInfo in base64. */
        fun fromBase64(text: String): UpdateKey {
            // Whitespace is trimmed so a resource file ending in a newline still decodes.
            val keySpec = X509EncodedKeySpec(Base64.getDecoder().decode(text.trim()))
            val key = KeyFactory.getInstance("Ed25519").generatePublic(keySpec)
            return UpdateKey(key)
        }

        /** Key from the resource, or null if it is missing or unreadable. */
        fun fromResource(): UpdateKey? = try {
            // A missing resource yields null through the safe call; decode errors are caught
            // below.
            UpdateKey::class.java.getResourceAsStream(RESOURCE)
                ?.use { fromBase64(String(it.readBytes(), Charsets.US_ASCII)) }
        } catch (e: Exception) {
            null
        }
    }
}
