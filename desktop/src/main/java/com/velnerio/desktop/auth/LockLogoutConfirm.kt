/*
 * Suspending callable that forwards each invocation to DesktopAuth.logout and does nothing else.
 */
package com.velnerio.desktop.auth

import kotlinx.coroutines.CoroutineScope

class LockLogoutConfirm(private val desktop: DesktopAuth) {
    suspend operator fun invoke(scope: CoroutineScope) {
        desktop.logout()
    }
}
