/*
 * Fetches all member pages from the server into a StateFlow of ListState for the screen; each load
 * call refetches the whole list, then replaces or annotates the state.
 */
package com.velnerio.desktop.sales

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.serverClientJson
import com.velnerio.desktop.ui.LoadState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MembersModel(private val client: ServerClient, private val checked: suspend (ServerResult<*>) -> Unit) {
    private val _state = MutableStateFlow(ListState<DeskMember>())
    val state: StateFlow<ListState<DeskMember>> = _state.asStateFlow()

    suspend fun load() {
        // Follows the cursor in pages of 500 until there is no next one, at most 100 pages.
        val result: ServerResult<List<MemberPage>> = run readAll@{
            val pages = ArrayList<MemberPage>()
            var cursor: String? = null
            repeat(100) {
                // The first request sends a null cursor; later ones send the next value from the
                // previous page.
                val page = client.request("GET", "/members", emptyMap<String, String?>() + mapOf("limit" to "500", "cursor" to cursor)) {
                    serverClientJson.decodeFromString(MemberPage.serializer(), it)
                }
                // Any failed page aborts the whole load, dropping the pages already read.
                when (page) {
                    is ServerResult.Ok -> {
                        pages += page.value
                        // A missing next ends the walk early with every page gathered so far.
                        cursor = page.value.next ?: return@readAll ServerResult.Ok(pages)
                    }
                    is ServerResult.Err -> return@readAll page
                }
            }
            // Reached only when all 100 pages had a next cursor; anything beyond them is not
            // fetched.
            ServerResult.Ok(pages)
        }
        // checked sees every result, success or failure, before the state changes.
        checked(result)
        when (result) {
            is ServerResult.Ok -> {
                val rows = result.value.flatMap { it.items }
                _state.value = ListState(load = LoadState.Ready, items = rows)
            }
            is ServerResult.Err -> _state.update { current ->
                val state = LoadState.of(result.error)
                // If rows are already shown, a failed refresh keeps them and only sets
                // refreshError; before the first success the failure becomes the load state.
                if (current.load == LoadState.Ready) current.copy(refreshError = state.message) else current.copy(load = state)
            }
        }
    }
}
