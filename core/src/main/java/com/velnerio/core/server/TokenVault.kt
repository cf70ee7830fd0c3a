package com.velnerio.core.server

/** Keeps one secret string (the session, the install's data). */
interface TokenVault {
    /**
     * Null when nothing is kept.
     */
    suspend fun read(): String?
    suspend fun write(value: String)
    suspend fun clear()
}

/**
 * Holds the value only in this object, so nothing survives a restart.
 */
class InMemoryTokenVault : TokenVault {
    @Volatile
    private var value: String? = null
    override suspend fun read(): String? = value
    override suspend fun write(value: String) { this.value = value }
    override suspend fun clear() { value = null }
}
