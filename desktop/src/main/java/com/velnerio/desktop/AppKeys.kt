/*
 * Routes keyboard shortcuts to replaceable callbacks. Escape arrives as a Compose key event and
 * goes to onBack. Ctrl+L and F5 arrive as AWT presses, run onLock or onRefresh, and always count
 * as consumed.
 */
package com.velnerio.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Keyboard shortcuts. Esc comes through Compose, Ctrl+L and F5 through AWT. */
class AppKeys {
    /** Refresh the current screen (F5). */
    var onRefresh: () -> Unit = {}
    /**
     * Returns true when the back action consumed Escape; the default consumes nothing.
     */
    var onBack: () -> Boolean = { false }
    var onLock: () -> Unit = {}

    fun handle(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.Escape -> onBack()
            else -> false
        }
    }

    fun handleAwt(event: java.awt.event.KeyEvent): Boolean {
        // Only presses count, so releases and typed events fall through unhandled.
        if (event.id != java.awt.event.KeyEvent.KEY_PRESSED) return false
        return when {
            event.isControlDown && !event.isAltDown && event.keyCode == java.awt.event.KeyEvent.VK_L ->
                onLock().let { true }
            !event.isControlDown && event.keyCode == java.awt.event.KeyEvent.VK_F5 ->
                onRefresh().let { true }
            else -> false
        }
    }
}
