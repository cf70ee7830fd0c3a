package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

// Объём по способу оплаты: число и сумма.
@Serializable
data class MethodStat(val method: String, val count: Int = 0, val amount: Long = 0)
