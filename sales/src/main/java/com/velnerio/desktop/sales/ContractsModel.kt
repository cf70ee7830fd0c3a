/*
 * Fetches every page of contracts from "/contracts", merges them, sorts them and publishes the
 * list through a state flow. Each result goes to the checked callback before the state changes.
 * When a load fails after an earlier success, the list stays and only a refresh error is recorded.
 * Otherwise the failure becomes the load state.
 */
package com.velnerio.desktop.sales

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.desktop.ui.LoadState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ContractsModel(
    private val client: ServerClient,
    private val checked: suspend (ServerResult<*>) -> Unit,
) {
    private val _state = MutableStateFlow(ListState<DeskContract>())
    val state: StateFlow<ListState<DeskContract>> = _state.asStateFlow()

    suspend fun load() {
        val r = client.readAll<ContractPage>("/contracts", emptyMap(), next = { it.next })
        checked(r)
        when (r) {
            is ServerResult.Ok -> {
                // Pages are flattened before sorting, so the order spans all pages and not just
                // each page.
                val items = sortContracts(r.value.flatMap { it.items })
                _state.value = ListState(LoadState.Ready, items)
            }
            is ServerResult.Err -> _state.update {
                val failed = LoadState.of(r.error)
                // A Ready list keeps its items, so a failed refresh does not blank the screen.
                if (it.load == LoadState.Ready) it.copy(refreshError = failed.message)
                else it.copy(load = failed)
            }
        }
    }

    /** Replaces the current contract list with the result of [change]. */
    fun replaceAll(change: (List<DeskContract>) -> List<DeskContract>) =
        _state.update { it.copy(items = change(it.items)) }

    companion object {
        /** Newest effective date first, then newest creation time first. */
        fun sortContracts(items: List<DeskContract>): List<DeskContract> =
            items.sortedWith(
                compareByDescending<DeskContract> { it.effectiveDate }
                    .thenByDescending { it.createdAt },
            )
    }
}
