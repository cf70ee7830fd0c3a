package com.velnerio.desktop.platform

import com.velnerio.core.server.TokenVault
import com.velnerio.core.server.model.DeviceInfo
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** install.bin의 JSON 형식. 모르는 키는 건너뛴다. */
private val StoreJson = Json { ignoreUnknownKeys = true }

/**
 * 이 설치의 식별 정보를 보관한다.
 *
 *  - installId: 이 설치의 식별자. 최초 로드 때 한 번 만들어 보존한다.
 *  - name: 사용자가 붙인 PC 별칭.
 *
 * 두 값은 [TokenVault]에 JSON으로 함께 저장한다.
 *
 * 비동기 load 전에는 [deviceInfo]의 id가 [FALLBACK_ID], 별칭은 기본값이다.
 */
class InstallStore(private val vault: TokenVault) {

    /**
     * load()의 최초 읽기/생성과 setPcName()의 갱신을 직렬화하는 뮤텍스. load()가 동시에 불려도
     * 새 installId는 한 번만 만들어진다.
     */
    private val mutex = Mutex()

    private var cached: Stored? = null

    @Serializable
    private data class Stored(val installId: String, val name: String? = null)

    /**
     * 저장된 값을 읽거나(없거나 읽기에 실패하면 새 설치 id를 만들어 저장) 준비하고, 런타임 캐시에 올린다.
     * 이미 캐시에 있으면 아무것도 하지 않는다.
     */
    suspend fun load(): Unit = mutex.withLock {
        if (cached != null) return
        val stored = try {
            vault.read()?.let {
                // Stored JSON that cannot be decoded counts as missing, so a new install id
                // replaces it below.
                runCatching { StoreJson.decodeFromString<Stored>(it) }.getOrNull()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's job still stops. Other read failures fall
            // through to creating a new id.
            throw e
        } catch (_: Exception) {
            null
        } ?: Stored(installId = UUID.randomUUID().toString()).also { save(it) }
        cached = stored
    }

    /** 현재 별칭. 한 번도 정하지 않았으면 null(기본 "가게 PC"를 쓴다). */
    val pcName: String? get() = cached?.name

    /** 서버에 보낼 장치 정보. load 전에는 installId가 [FALLBACK_ID], 별칭은 기본값이다. */
    fun deviceInfo(): DeviceInfo {
        // Before load, every call reports the same placeholder id, and nothing is cached.
        val stored = cached ?: Stored(installId = FALLBACK_ID)
        return DeviceInfo(
            clientInstallId = stored.installId,
            name = stored.name ?: DEFAULT_PC_NAME,
            platform = PLATFORM,
        )
    }

    /**
     * 별칭을 바꾼다. 앞뒤 공백을 다듬고 길이를 [NAME_MAX] 자로 제한한다.
     * 빈 이름은 기본 [DEFAULT_PC_NAME]으로 되돌린다. 변경 시에만 저장한다.
     */
    suspend fun setPcName(name: String) {
        val clean = cleanPcName(name)
        // Reads (or makes) the stored install id first, so a rename before the first load keeps it.
        load()
        mutex.withLock {
            val current = checkNotNull(cached)
            // An equal name skips the write. This also covers a blank input resetting a name that
            // is already the default.
            if (current.name == clean) return
            val updated = current.copy(name = clean)
            cached = updated
            save(updated)
        }
    }

    private suspend fun save(value: Stored) {
        try {
            vault.write(StoreJson.encodeToString(value))
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // 구조적 취소는 재던진다 — 삼키면 부모 Job 취소가 전달되지 않는다.
            throw e
        } catch (_: Exception) {
            // 저장 실패는 런타임 동작을 깨지 않는다. 다음 기동에서 새 id가 쓰일 수 있을 뿐이다.
        }
    }

    companion object {
        const val PLATFORM = "desktop"

        /** 사용자가 이름을 붙이지 않았을 때 쓰는 기본 별칭. */
        const val DEFAULT_PC_NAME = "가게 PC"

        /** 별칭 최대 길이. */
        const val NAME_MAX = 30

        /** load 전에 쓰는 placeholder id. */
        private const val FALLBACK_ID = "unknown-pc"

        /** 별칭을 다듬는다: 앞뒤 공백 제거 → 내부 연속 공백 1칸으로 → [NAME_MAX]자 제한 → 빈 값은 기본값. */
        fun cleanPcName(name: String): String {
            // Trim runs before the length cut, so the 30 characters are all content. Example: "  a
            // b  " gives "a b".
            val clean = name.trim().replace(WHITESPACE, " ").take(NAME_MAX)
            return clean.ifEmpty { DEFAULT_PC_NAME }
        }

        private val WHITESPACE = Regex("\\s+")
    }
}
