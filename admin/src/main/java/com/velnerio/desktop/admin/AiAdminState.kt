/*
 * Immutable screen state for AI administration: load status, loaded settings, the usage report for
 * the chosen period, and flags for work in progress.
 */
package com.velnerio.desktop.admin

import com.velnerio.desktop.ui.LoadState

/**
 * Usage failures go to usageError, separate from load; messageIsError says how to show message.
 */
data class AiAdminState(
    val load: LoadState = LoadState.Loading,
    val settings: AiAdmin? = null,
    val period: UsagePeriod = UsagePeriod.THIS_MONTH,
    val usage: AiUsageReport? = null,
    val usageError: String? = null,
    val busy: Boolean = false,
    val message: String? = null,
    val messageIsError: Boolean = false,
    val testing: Boolean = false,
)
