// STAND-IN: Windows DPAPI does not exist off Windows. This plays its protect/unprotect part for
// DpapiTokenVault on Linux (dev and CI), so the program starts and remembers a sign-in there. It does
// NOT protect anything: the bytes are kept as they are behind a marker. On Windows the real
// WindowsDpapi (core/.../platform/DpapiTokenVault.kt) is used instead.
package com.velnerio.core.server.platform

object StandInDpapi : DataProtector {
    private val MARK = "STAND-IN-DPAPI\n".toByteArray()

    /**
     * Unlike Windows DPAPI, nothing is encrypted.
     */
    override fun protect(data: ByteArray): ByteArray = MARK + data

    override fun unprotect(data: ByteArray): ByteArray {
        require(data.size >= MARK.size && data.copyOf(MARK.size).contentEquals(MARK)) { "not written by the stand-in" }
        return data.copyOfRange(MARK.size, data.size)
    }
}
