/*
 * Backs the AI admin screen: it fetches the AI configuration and a usage report, sends key,
 * quality and limit changes, and writes each response into one immutable state published through a
 * StateFlow. Every server result is first handed to the injected checked callback and then turned
 * into state fields: busy or testing flags, one message line with its error flag, and patched
 * parts of settings. Usage is requested only after the configuration loads successfully. Updates
 * that patch settings leave it null if no configuration has loaded yet. Companion helpers turn a
 * period into dates, format labels and compare report totals.
 */
package com.velnerio.desktop.admin

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.delete
import com.velnerio.core.server.get
import com.velnerio.core.server.post
import com.velnerio.core.server.put
import com.velnerio.core.server.model.AiKeySaveResult
import com.velnerio.core.server.model.AiKeyTest
import com.velnerio.core.server.model.AiKeyTestText
import com.velnerio.core.server.model.AiLimit
import com.velnerio.desktop.ui.LoadState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.time.LocalDate

/**
 * AI 관리 화면의 뷰 모델. 화면이 하는 일은 **서버로 요청을 보내고 돌아온 응답을 적는 것**뿐이다.
 *
 * - 합 재계산([totalsAgree])은 **표시**일 뿐 정산이 아니다.
 * - 실패는 그대로 한 줄로 보여 준다. 안에서 재시도하지 않는다.
 */
class AiAdminModel(
    private val client: ServerClient,
    private val checked: suspend (ServerResult<*>) -> Unit,
    private val today: () -> LocalDate = { LocalDate.now(DashboardModel.KST) },
) {
    // Single source of truth; every change goes through update so concurrent coroutines copy from
    // the latest value instead of overwriting each other.
    private val _state = MutableStateFlow(AiAdminState())
    val state: StateFlow<AiAdminState> = _state.asStateFlow()

    /** 구성을 불러오고, 성공하면 고른 기간의 사용량도 불러온다. */
    suspend fun load() {
        // Loading is shown only before the first configuration arrives, so reloads after a change
        // keep the card on screen instead of blanking it.
        if (_state.value.settings == null) _state.update { it.copy(load = LoadState.Loading) }

        val settings = client.get<AiAdmin>("/admin/ai")
        checked(settings)
        when (settings) {
            is ServerResult.Ok -> {
                _state.update { it.copy(load = LoadState.Ready, settings = settings.value) }
                // Runs only on success, so a failed configuration load never triggers a usage
                // request.
                loadUsage()
            }
            is ServerResult.Err -> {
                // 구성을 못 받으면 사용량은 부르지 않는다. 처음이면 카드 전체를 오류로,
                // 이미 그려져 있으면 한 줄로 알린다
                _state.update {
                    // First failure turns the whole card into an error state. A later failure
                    // keeps the loaded settings and only sets an error message.
                    if (it.settings == null) it.copy(load = LoadState.of(settings.error))
                    else it.copy(message = settings.error.message, messageIsError = true)
                }
            }
        }
    }

    /** 기간이 바뀌면 표 하나만 다시 낸다(구성은 그대로다). */
    suspend fun setPeriod(period: UsagePeriod) {
        // The period must be stored first because loadUsage reads it back from state rather than
        // taking it as a parameter.
        _state.update { it.copy(period = period) }
        loadUsage()
    }

    // On failure only usageError is set and the previous usage stays. On success usageError is
    // cleared.
    suspend fun loadUsage() {
        // Today comes from the injected clock, which defaults to the dashboard's KST zone, so the
        // range can be fixed in tests.
        val (from, to) = range(_state.value.period, today())
        // LocalDate.toString yields ISO-8601 year-month-day text for both query values.
        val q = mapOf("from" to from.toString(), "to" to to.toString())
        val usage = client.get<AiUsageReport>("/admin/ai/usage", q)
        checked(usage)
        _state.update {
            when (usage) {
                is ServerResult.Ok -> it.copy(usage = usage.value, usageError = null)
                is ServerResult.Err -> it.copy(usageError = usage.error.message)
            }
        }
    }

    /**
     * 키 저장. 앞뒤 공백을 떼고, 길이가 맞지 않거나 중간에 공백이 있으면 보내지 않는다.
     * 응답의 키 정보와 검사 결과를 구성에 적는다.
     */
    suspend fun setKey(key: String): Boolean {
        val k = key.trim()
        // Checked after trimming: 8 to 500 characters inclusive and no inner whitespace. A
        // rejected key only sets an error message and sends nothing.
        if (k.length < 8 || k.length > 500 || k.any { it.isWhitespace() }) {
            say("키를 다시 확인해 주세요. 띄어쓰기 없이 붙여 넣어 주세요.", error = true)
            return false
        }
        _state.update { it.copy(busy = true, message = null) }
        val sent: ServerResult<AiKeySaveResult> = client.put("/admin/ai/key", AiKeyBody(k))
        checked(sent)
        // When the save response carries no test, the previous keyTest is kept. The message is
        // marked as an error only when a test ran and reported not ok.
        _state.update {
            when (sent) {
                is ServerResult.Ok -> it.copy(
                    settings = it.settings?.let { s ->
                        s.copy(
                            key = sent.value.key,
                            keyTest = sent.value.test ?: s.keyTest,
                        )
                    },
                    busy = false,
                    // 한 줄은 저장 결과에서 만든다
                    message = AiKeyTestText.afterSave(sent.value),
                    messageIsError = sent.value.test?.ok == false,
                )
                is ServerResult.Err -> it.copy(
                    busy = false,
                    message = sent.error.message,
                    messageIsError = true,
                )
            }
        }
        // True means the key was stored, even if its included test failed.
        return sent is ServerResult.Ok
    }

    /** 연결 확인. 이미 확인 중이면 다시 보내지 않는다. */
    suspend fun testKey(): Boolean {
        // Guarded by its own testing flag, not busy, so a test can run while another busy call is
        // in flight.
        if (_state.value.testing) return false
        _state.update { it.copy(testing = true, message = null) }
        // The endpoint takes no parameters, so an empty map is posted as the body.
        val r: ServerResult<AiKeyTest> = client.post("/admin/ai/key/test", emptyMap<String, String>())
        checked(r)
        _state.update {
            when (r) {
                is ServerResult.Ok -> it.copy(
                    settings = it.settings?.copy(keyTest = r.value),
                    message = AiKeyTestText.result(r.value),
                    messageIsError = !r.value.ok,
                    testing = false,
                )
                is ServerResult.Err -> it.copy(
                    message = r.error.message,
                    messageIsError = true,
                    testing = false,
                )
            }
        }
        // Unlike setKey, success here requires both a good response and an ok test result.
        return r is ServerResult.Ok && r.value.ok
    }

    /** 키를 지우고, 성공하면 구성을 다시 불러온다. */
    suspend fun deleteKey(): Boolean {
        // Reloading on success refreshes settings to the keyless state and, through load, the
        // usage table too.
        val ok = call("키를 지웠어요. AI 기능이 멈췄어요.") { client.delete("/admin/ai/key") }
        if (ok) load()
        return ok
    }

    /** 정확도 바꾸기. null인 쪽은 보내지 않는다. */
    suspend fun setQuality(scan: String? = null, assistant: String? = null): Boolean =
        call("정확도를 바꿨어요.") {
            // Only the given fields go into the body. With both null an empty map is still sent.
            val body = buildMap {
                if (scan != null) put("scan", scan)
                if (assistant != null) put("assistant", assistant)
            }
            val r: ServerResult<AiQualityEnvelope> = client.put("/admin/ai/quality", body)
            // 응답에 담긴 정확도를 그대로 적는다
            if (r is ServerResult.Ok) {
                _state.update { it.copy(settings = it.settings?.copy(quality = r.value.quality)) }
            }
            // The result is returned so call can pass it to checked and set the busy flag and
            // message.
            r
        }

    /** 역할별 한도. 0 이하나 null은 한도 없음(null)으로 보낸다. */
    suspend fun setRoleLimit(role: String, daily: Long?, monthly: Long?): Boolean =
        saveLimits(
            LimitsBody(
                roles = mapOf(role to AiLimit(
                    daily?.takeIf { it > 0L },
                    monthly?.takeIf { it > 0L },
                )),
            ),
        )

    /** 사용자별 한도. [clear]면 그 사용자의 한도를 null로 보낸다. */
    suspend fun setUserLimit(userId: String, daily: Long?, monthly: Long?, clear: Boolean = false): Boolean =
        saveLimits(
            LimitsBody(
                users = mapOf(userId to if (clear) null
                else AiLimit(
                    daily?.takeIf { it > 0L },
                    monthly?.takeIf { it > 0L },
                )),
            ),
        )

    // Shared by role and user limits. Each body carries one entry, and a limit of 0 or less was
    // already turned into null by the callers.
    private suspend fun saveLimits(body: LimitsBody): Boolean =
        call("한도를 바꿨어요.") {
            val r: ServerResult<AiLimitsEnvelope> = client.put("/admin/ai/limits", body)
            if (r is ServerResult.Ok) {
                // Settings take the limits the server returns, not the values that were sent.
                _state.update { it.copy(settings = it.settings?.copy(limits = r.value.limits)) }
            }
            r
        }

    // ── 내부 ──

    /** 바쁨을 켜고 [block]을 부른 뒤, 성공이면 [done]을, 실패면 오류를 한 줄로 적는다. */
    private suspend fun call(done: String, block: suspend () -> ServerResult<*>): Boolean {
        // The old message is cleared up front, so a stale line never sits next to a new busy
        // state.
        _state.update { it.copy(busy = true, message = null) }
        val r = block()
        // Any settings patch made inside block is already in state before busy is cleared here.
        checked(r)
        _state.update {
            when (r) {
                is ServerResult.Ok -> it.copy(busy = false, message = done, messageIsError = false)
                is ServerResult.Err -> it.copy(busy = false, message = r.error.message, messageIsError = true)
            }
        }
        return r is ServerResult.Ok
    }

    // Changes only the message line. Busy and testing are left alone.
    private fun say(message: String, error: Boolean) {
        _state.update { it.copy(message = message, messageIsError = error) }
    }

    // Pure helpers with no access to the model's state.
    companion object {
        /** 정확도 단, 보이는 순서대로. */
        val qualities = listOf("normal", "accurate", "best")

        /** 기간을 시작일·끝일로 바꾼다. */
        fun range(period: UsagePeriod, today: LocalDate): Pair<LocalDate, LocalDate> =
            when (period) {
                // From the first of the current month through today, inclusive.
                UsagePeriod.THIS_MONTH -> today.withDayOfMonth(1) to today
                UsagePeriod.LAST_MONTH -> {
                    // Dropping to day 1 before subtracting a month avoids clamping, for example
                    // from the 31st. The end uses lengthOfMonth, so February ends on the 28th or
                    // 29th.
                    val last = today.withDayOfMonth(1).minusMonths(1)
                    last to last.withDayOfMonth(last.lengthOfMonth())
                }
                // Inclusive on both ends: today minus 6 through today is 7 days.
                UsagePeriod.LAST_7 -> today.minusDays(6) to today
                // Likewise 29 days back plus today gives 30 days.
                UsagePeriod.LAST_30 -> today.minusDays(29) to today
            }

        /** 기능 이름을 사람말로. 모르는 값은 그대로 둔다 — 새 기능이 생겨도 표가 깨지지
         *  않는다. */
        fun featureLabel(feature: String?): String = when (feature) {
            "contract_scan" -> "계약서 스캔"
            "inventory_scan" -> "재고 스캔"
            "assistant" -> "AI 비서"
            "relay" -> "앱의 AI 요청"
            "key_test" -> "연결 확인"
            // Both a missing and an empty feature show as a dash.
            null, "" -> "-"
            else -> feature
        }

        /**
         * Any value other than the two listed, including "normal", is shown as 보통.
         */
        fun qualityLabel(value: String): String = when (value) {
            "accurate" -> "정확하게"
            "best" -> "최고"
            else -> "보통"
        }

        /** 사용자별·기능별·날짜별 합이 각각 총액과 0.5원 안으로 맞는지. 표시용 확인일 뿐
         *  정산이 아니다. */
        fun totalsAgree(u: AiUsageReport): Boolean {
            // Each breakdown is summed separately and compared with the total, stopping at the
            // first one that differs.
            val byUser = u.byUser.sumOf { it.krw }
            if (!totalsAgreeClose(byUser, u.totalKrw)) return false
            val byFeature = u.byFeature.sumOf { it.krw }
            if (!totalsAgreeClose(byFeature, u.totalKrw)) return false
            val byDay = u.byDay.sumOf { it.krw }
            return totalsAgreeClose(byDay, u.totalKrw)
        }

        /**
         * Strictly under 0.5: 1000.0 against 1000.4 agrees, but 1000.0 against 1000.5 does not.
         */
        private fun totalsAgreeClose(a: Double, b: Double) =
            kotlin.math.abs(a - b) < 0.5
    }
}
