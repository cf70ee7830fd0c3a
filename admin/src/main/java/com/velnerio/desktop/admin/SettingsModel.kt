package com.velnerio.desktop.admin

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.get
import com.velnerio.core.server.put
import com.velnerio.desktop.ui.LoadState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 카테고리, 그립 가격표, 가게 정보를 읽고 저장한다.
 *
 * 낙관적 동시성: 저장은 받아둔 version을 함께 보낸다 — 그 사이 다른 변경이 있어 충돌이 나면
 * 오류를 띄우고 최신 값을 다시 읽어 온다.
 */
class SettingsModel(
    private val client: ServerClient,
    private val checked: suspend (ServerResult<*>) -> Unit,
) {
    private val _state = MutableStateFlow(SettingsState())
    val state: StateFlow<SettingsState> = _state.asStateFlow()

    fun setTab(tab: SettingsTab) = _state.update { it.copy(tab = tab, message = null) }

    suspend fun load() {
        // 이미 채워져 있으면 새로고침 동안 로딩 상태로 바꾸지 않는다.
        if (_state.value.shop == null) _state.update { it.copy(load = LoadState.Loading) }
        val cats = client.get<CategoriesEnvelope>("/admin/inventory/categories")
        checked(cats)
        if (cats is ServerResult.Err) {
            // 카테고리를 못 읽으면 빈 화면 대신 오류를 보여준다.
            _state.update {
                // On a first load the whole screen shows the error; once shop data exists, the old
                // values stay visible and only a message is raised.
                if (it.shop == null) it.copy(load = LoadState.of(cats.error))
                else it.copy(message = cats.error.message, messageIsError = true)
            }
            return
        }
        // 그립·샵이 실패해도 카테고리는 이미 쥐었다 — 실패한 쪽은 이전 값을 그대로 둔다.
        val grip = client.get<GripSettings>("/settings/grip")
        checked(grip)
        val shop = client.get<ShopInfo>("/settings/shop")
        checked(shop)
        _state.update {
            it.copy(
                load = LoadState.Ready,
                categories = (cats as ServerResult.Ok).value.items,
                grip = (grip as? ServerResult.Ok)?.value ?: it.grip,
                shop = (shop as? ServerResult.Ok)?.value ?: it.shop,
            )
        }
    }

    suspend fun saveCategories(items: List<CategoryItem>): Boolean = call("카테고리를 저장했어요. 폰 앱은 다음에 새로 받을 때 바뀌어요.") {
        // 순서 값은 목록 순서대로 여기서 매긴다.
        val envelope = CategoriesEnvelope(items.mapIndexed { i, c ->
            c.copy(label = c.label.trim(), description = c.description.trim(), sortOrder = i + 1)
        })
        val r: ServerResult<CategoriesEnvelope> = client.put("/admin/inventory/categories", envelope)
        // Only the server's reply replaces the list, so on failure the screen keeps the last saved
        // categories.
        if (r is ServerResult.Ok) _state.update { it.copy(categories = r.value.items) }
        r
    }

    suspend fun saveShop(name: String, phone: String, address: String): Boolean {
        // 낙관적 동시성 키 — 받아둔 version을 저장할 때 함께 보낸다.
        val current = _state.value.shop ?: return false
        return call("가게 정보를 저장했어요.") {
            val body = ShopInfo(current.version, name.trim(), phone.trim(), address.trim())
            val r: ServerResult<ShopInfo> = client.put("/admin/settings/shop", body)
            if (r is ServerResult.Ok) _state.update { it.copy(shop = r.value) }
            r
        }
    }

    suspend fun saveGrip(catalog: GripCatalogWire): Boolean {
        val current = _state.value.grip ?: return false
        // 보내기 전에 가격표를 미리 검사한다.
        GripEditing.problem(catalog)?.let { problem ->
            _state.update { it.copy(message = problem, messageIsError = true) }
            // An invalid catalog never reaches the server and leaves the saving flag untouched.
            return false
        }
        return call("그립 가격표를 저장했어요. 폰 앱은 다음 로그인부터 이 표를 써요.") {
            val r: ServerResult<GripSettings> = client.put(
                "/admin/settings/grip",
                GripPutBody(current.version, catalog),
            )
            if (r is ServerResult.Ok) _state.update { it.copy(grip = r.value) }
            r
        }
    }

    private suspend fun call(done: String, block: suspend () -> ServerResult<*>): Boolean {
        // Clearing the message here keeps an old success or error from showing while the request
        // is in flight.
        _state.update { it.copy(busy = true, message = null) }
        val r = block()
        checked(r)
        when (r) {
            is ServerResult.Ok -> _state.update { it.copy(busy = false, message = done, messageIsError = false) }
            is ServerResult.Err -> {
                _state.update { it.copy(busy = false, message = r.error.message, messageIsError = true) }
                // 충돌이면 최신 값을 보여준다 — 사용자가 남의 변경 **위에** 고치게 되는 걸 막는다.
                if (r.error.code == ServerErrorCode.CONFLICT) load()
            }
        }
        return r is ServerResult.Ok
    }
}
