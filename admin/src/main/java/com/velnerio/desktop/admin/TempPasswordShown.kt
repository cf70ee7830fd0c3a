package com.velnerio.desktop.admin

/** Содержит реальный пароль, не для логов. */
class TempPasswordShown(
    val userId: String,
    val userName: String,
    val value: String,
) {
    /**
     * userId stays visible for tracing; userName and value are both left out of the text.
     */
    override fun toString(): String = "TempPasswordShown(userId=$userId, ***)"
}
