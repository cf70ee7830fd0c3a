/*
 * Registers the inventory feature under its menu key and builds its screen from one list model and
 * three intake models, all created once per user id. Saves from import and scan, and restores from
 * trash, flow into the list model through applyWrite. The list syncs on first composition, on
 * every refresh tick and every 30 seconds while the window is active.
 */
package com.velnerio.desktop.inventory

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.velnerio.desktop.ui.feature.DesktopFeature
import com.velnerio.desktop.ui.feature.FeatureContext
import kotlinx.coroutines.delay

/** Moduł „Magazyn”: wykaz oraz modele dodawania towaru (import, skan, kosz). Wykaz odświeżany cyklicznie, póki okno jest aktywne. */
object InventoryFeature : DesktopFeature {
    override val menuKey = "inventory"
    @Composable
    override fun Content(context: FeatureContext) {
        val model = remember(context.user.id) { InventoryDeskModel(context.client, context.checked) }
        // Import, skan i kosz przekazują zatwierdzone zapisy do wykazu przez applyWrite.
        val intake = remember(context.user.id) {
            InventoryIntakeModels(
                InventoryImportModel(context.client, context.checked, onSaved = model::applyWrite),
                InventoryScanModel(context.client, context.checked, onSaved = model::applyWrite),
                InventoryTrashModel(context.client, context.checked, onRestored = model::applyWrite),
            )
        }
        val refresh by context.refreshTick.collectAsState()
        val windowActive by context.windowActive.collectAsState()
        // Keyed on refresh, so each new tick value cancels and reruns the sync.
        LaunchedEffect(model, refresh) { model.sync() }
        // A change of windowActive restarts this effect, so the loop stops when it turns false,
        // and the wait comes before each sync.
        LaunchedEffect(model, windowActive) {
            while (windowActive) {
                delay(30_000)
                model.sync()
            }
        }
        InventoryScreen(model, context, intake)
    }
}
