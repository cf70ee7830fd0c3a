package com.velnerio.desktop.sales

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.velnerio.desktop.ui.feature.DesktopFeature
import com.velnerio.desktop.ui.feature.FeatureContext
import kotlinx.coroutines.delay

/** Menu feature that shows the contracts screen. */
object ContractsFeature : DesktopFeature {
    override val menuKey get() = "contracts"

    @Composable
    override fun Content(context: FeatureContext) {
        // Keyed on the user id, so switching user builds a fresh model instead of keeping the
        // previous user's contracts.
        val model = remember(context.user.id) { ContractsModel(context.client, context.checked) }
        // The scan flow merges every contract it produces back into the contracts model.
        val scanModel =
            remember(context.user.id) {
                ContractScanModel(
                    client = context.client,
                    checked = context.checked,
                    onSaved = { model.upsert(it) },
                )
            }
        val tick by context.refreshTick.collectAsState()
        // Runs on first composition and again each time the refresh tick changes.
        LaunchedEffect(model, tick) { model.load() }

        // Reload once a minute while the window is active.
        val active by context.windowActive.collectAsState()
        // Restarting on each change of active cancels the loop when the window goes inactive, so
        // no reload waits a minute after deactivation.
        LaunchedEffect(model, active) {
            while (active) {
                delay(60_000)
                model.load()
            }
        }

        ContractsScreen(model, context, scanModel)
    }
}
