package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/**
 * Only toString is masked; the serialized JSON still carries the plain password.
 */
@Serializable
data class TempPasswordAnswer(val tempPassword: String) {
    // Защита от попадания в логи/stack-trace
    override fun toString(): String = "TempPasswordAnswer(***)"
}
