/*
 * Represents a screen's main data load as loading, ready or failed; of turns a server error into a
 * failure, using fixed offline text and setting offline only for NETWORK codes.
 */
package com.velnerio.desktop.ui

import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode

/**
 * 화면의 주 데이터 로드 상태 (로딩/본문/실패).
 */
sealed interface LoadState {
    data object Loading : LoadState
    data object Ready : LoadState
    data class Failed(val message: String, val offline: Boolean) : LoadState

    companion object {
        const val OFFLINE_MESSAGE = "인터넷이 연결되면 보여요."

        // 네트워크 오류는 오프라인 안내 문구로 바꾼다.
        fun of(error: ServerError) = Failed(
            when (error.code) {
                // Any other code passes the server's own message through unchanged.
                ServerErrorCode.NETWORK -> OFFLINE_MESSAGE
                else -> error.message
            },
            offline = error.code == ServerErrorCode.NETWORK,
        )
    }
}
