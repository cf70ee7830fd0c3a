@file:JvmName("DesktopMenusKt")

package com.velnerio.desktop.shell

import com.velnerio.core.server.model.MeDesktopConfig
import com.velnerio.core.server.model.User

/**
 * 메뉴 결정. `me/desktop-config` 본문([configBody], 없으면 `null`)과 사용자([user])를 받아
 * 최종 메뉴를 정한다.
 *
 * 본문에서 메뉴를 얻으면 그대로 쓴다. 얻지 못했으면 PC를 쓸 권한(`pc.use`)이 있을 때만
 * 권한에서 파생한 메뉴를 쓰고, 없으면 빈 메뉴를 준다.
 */
fun decideMenus(configBody: String?, user: User): MenuDecision {
    // Null when there is no body or when menusOf gives no menus from it.
    val serverMenus = configBody?.let { MeDesktopConfig.menusOf(it) }
    return when {
        // Any server list wins, even an empty one, which leaves no menus and skips the pc.use
        // check.
        serverMenus != null ->
            MenuDecision(DesktopMenus.fromKeys(serverMenus), true, true)
        !user.has("pc.use") ->
            MenuDecision(emptyList(), false, false)
        else ->
            MenuDecision(DesktopMenus.fromPermissions(user), false, true)
    }
}
