package com.velnerio.desktop.ui.feature

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * 각 메뉴 화면이 받는 공용 도구: 서버 클라이언트, 로그인 사용자, 오류 처리(checked),
 * 새로고침 신호(F5), 창 활성 여부, 표 설정.
 */
class FeatureContext(
    val client: ServerClient,
    val user: User,
    val appScope: CoroutineScope,
    val checked: suspend (ServerResult<*>) -> Unit,
    val refreshTick: StateFlow<Int>,
    val windowActive: StateFlow<Boolean>,
    val prefs: TablePrefs,
    val logger: (area: String, msg: String) -> Unit,
) {
    fun has(permission: String): Boolean = user.has(permission)

    // 엑셀 내보내기 권한.
    val canExport: Boolean get() = has("export.data")
}
