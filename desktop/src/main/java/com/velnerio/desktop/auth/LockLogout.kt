/*
 * Suspending callable object that, each time it is invoked, just awaits DesktopAuth.logout.
 */
package com.velnerio.desktop.auth

import kotlinx.coroutines.CoroutineScope

/** Logs out. */
class LockLogout(private val desktop: DesktopAuth) {
    suspend operator fun invoke(scope: CoroutineScope) {
        desktop.logout()
    }
}
