package com.velnerio.core.server.platform

import com.sun.jna.platform.win32.Crypt32Util
import com.velnerio.core.server.TokenVault
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Protects bytes for this Windows user. */
interface DataProtector {
    fun protect(data: ByteArray): ByteArray
    fun unprotect(data: ByteArray): ByteArray
}

/** Windows DPAPI (CryptProtectData / CryptUnprotectData) through JNA. */
object WindowsDpapi : DataProtector {
    override fun protect(data: ByteArray): ByteArray = Crypt32Util.cryptProtectData(data)
    override fun unprotect(data: ByteArray): ByteArray = Crypt32Util.cryptUnprotectData(data)
}

/**
 * A [TokenVault] in [file], its bytes protected by DPAPI, so only this Windows user can read it.
 * Elsewhere (no DPAPI) the stand-in [StandInDpapi] plays that part.
 */
class DpapiTokenVault(
    private val file: File,
    private val protector: DataProtector = if (System.getProperty("os.name").startsWith("Windows")) WindowsDpapi else StandInDpapi,
) : TokenVault {
    /** Null when there is no file or it can't be read back (another user's, damaged). */
    override suspend fun read(): String? = withContext(Dispatchers.IO) {
        // No file means no session, not an error.
        if (!file.isFile) return@withContext null
        // Bytes protected by another user, or damaged bytes, make unprotect throw and read as
        // null.
        runCatching { String(protector.unprotect(file.readBytes()), Charsets.UTF_8) }.getOrNull()
    }

    override suspend fun write(value: String) = withContext(Dispatchers.IO) {
        file.parentFile?.mkdirs()
        // Written beside the target and then moved over it, so a crash leaves the old file or the
        // new one, never half of one.
        val tmp = File(file.path + ".tmp")
        tmp.writeBytes(protector.protect(value.toByteArray(Charsets.UTF_8)))
        // ATOMIC_MOVE throws where the file system can't move atomically. REPLACE_EXISTING lets
        // the move overwrite the old file.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        // TokenVault.write returns Unit, while Files.move returns a Path.
        Unit
    }

    override suspend fun clear() = withContext(Dispatchers.IO) {
        // A missing file is fine, and the result of delete is not checked.
        file.delete()
        Unit
    }
}
