package com.velnerio.desktop.platform

import com.velnerio.core.server.InMemoryTokenVault
import com.velnerio.core.server.TokenVault

/**
 * 「로그인 유지」를 구현하는 토큰 금고.
 *
 * - 항상 메모리 금고([InMemoryTokenVault])를 우선한다 → 앱이 켜져 있는 동안은 유지된다.
 * - [remember] 가 켜져 있을 때만 [persistent] 에도 적고, 꺼져 있으면 [persistent] 를 비운다.
 * - [persistent] 에만 남아 있을 때 읽히면 [remember] 를 켜서, 이후의 토큰 교체가 [persistent] 에도
 *   반영되게 한다.
 */
class RememberableVault(private val persistent: TokenVault) : TokenVault {

    private val memory = InMemoryTokenVault()

    /**
     * Volatile because read() may set this flag on a different thread from the one that reads it
     * in write().
     */
    @Volatile
    var remember: Boolean = false

    /**
     * Memory wins. A token found only in persistent storage turns remember on, so later writes
     * also go to persistent storage.
     */
    override suspend fun read(): String? = memory.read() ?: persistent.read()?.also { remember = true }

    override suspend fun write(value: String) {
        memory.write(value)
        // With remember off, the persistent copy is wiped rather than left alone, so no older
        // token stays there.
        if (remember) persistent.write(value) else persistent.clear()
    }

    override suspend fun clear() {
        memory.clear()
        persistent.clear()
    }
}
