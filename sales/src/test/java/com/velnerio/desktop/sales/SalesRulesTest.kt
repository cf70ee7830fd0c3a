/*
 * Pins the desktop sales rules to fixed inputs. It covers how AI-read contract JSON becomes a
 * draft with fields to check, and how a scan row is judged, edited from plain text and turned into
 * the create request body. It also covers how route and payment cell text is parsed and shown, and
 * how a contract's effective date decides the period filter and the sort order. The last case
 * checks that paged reads follow the server's cursor, using an in-memory ServerClient that records
 * every query it receives.
 */
package com.velnerio.desktop.sales

import com.velnerio.core.server.DownloadSink
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.data.JoinRoute
import com.velnerio.feature.contract.data.PaymentMethod
import com.velnerio.feature.contract.domain.ContractAiParser
import com.velnerio.feature.contract.domain.ContractDraft
import java.time.Instant
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class SalesRulesTest {
    /**
     * Fixed current day: a year-less date such as 3월 5일 takes its year 2026 from it, and a missing
     * contract date becomes 2026-11-16.
     */
    private val today = LocalDate.of(2026, 11, 16)
    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject

    @Test
    fun aiParserFillsWhatWasReadAndFlagsTheRest() {
        // Unknown method labels are dropped from both the method set and the amount map, so only
        // CARD keeps its 200,000. The name is trimmed and the phone keeps only its digits.
        val p = ContractAiParser.parse(json("""{"name":" 김민수 ","phone":"010-1234-5678","paymentMethods":["카드","CASH","수표"],
            "paymentAmounts":{"CARD":200000,"수표":5},"contractDate":"3월 5일","needsCheck":["amount"],"hints":{"amount":"흐려요"},
            "isContract":false}"""), today)
        assertEquals(ContractDraft(name = "김민수", phoneDigits = "01012345678", paymentMethods = setOf(PaymentMethod.CARD, PaymentMethod.CASH),
            paymentAmounts = mapOf(PaymentMethod.CARD to 200_000L), contractDate = "2026-03-05"), p.draft)
        // AMOUNT comes from the input list, JOIN_ROUTES because no routes were read, and
        // CONTRACT_DATE because the year had to be filled in; fields that were read cleanly are
        // not flagged.
        assertEquals(setOf(ContractField.AMOUNT, ContractField.JOIN_ROUTES, ContractField.CONTRACT_DATE), p.needsCheck)
        assertEquals("흐려요", p.hints[ContractField.AMOUNT])
        assertEquals("연도가 없어 올해로 넣었어요", p.hints[ContractField.CONTRACT_DATE])
        // isContract false carries over as looksLikeContract even though the other fields parsed.
        assertFalse(p.looksLikeContract)

        val empty = ContractAiParser.parse(JsonObject(emptyMap()), today)
        assertEquals("2026-11-16", empty.draft.contractDate)
        // With nothing read, every field but NOTES is flagged, while the date still defaults to
        // today.
        assertEquals(ContractField.entries.toSet() - ContractField.NOTES, empty.needsCheck)
        // A date already in full year-month-day form is kept as written, even one that is not a
        // real day.
        assertEquals("2024-02-30", ContractAiParser.parse(json("""{"contractDate":"2024-02-30"}"""), today).draft.contractDate)
    }

    @Test
    fun scanRowsAreCheckedEditedAndTurnedIntoTheCreateBody() {
        val raw = json("""{"name":"","contractDate":"2026-03-05","joinRoutes":["REFERRAL"],"needsCheck":["name","phone"]}""")
        // The lambda supplies the row id, which createBody later sends as id.
        val row = ContractScanModel.rowOf(raw, "사진 1", "photo-1", today) { "row-1" }
        assertEquals("사진 1", row.imageLabel)
        assertEquals(raw.toString(), row.rawAiJson)
        // needsCheck named phone too, yet only NAME is a problem: problemsOf judges the draft's
        // values (a blank name here), not the flags.
        assertEquals(setOf(ContractField.NAME), ContractScanModel.problemsOf(row).keys)
        val badDate = row.copy(draft = row.draft.copy(name = "김", contractDate = "3월 초"))
        // Once the name is filled, only the unreadable date remains a problem, though needsCheck
        // still lists name and phone.
        assertEquals(setOf(ContractField.CONTRACT_DATE), ContractScanModel.problemsOf(badDate).keys)

        // Edits are plain text keyed by field name, and each is parsed into the draft. A method
        // written without an amount, like 현금, joins the set but gets no entry in paymentAmounts.
        val edited = ContractScanModel.applyEdits(row, mapOf(
            "name" to " 이영희 ", "phone" to "010-9999-8888", "joinRoutes" to "소개, 기타(지인)",
            "paymentMethods" to "카드 100,000원, 현금", "amount" to "150,000원", "contractDate" to "2026.3.7", "notes" to "x".repeat(2100),
        ))
        // The draft keeps all 2,100 characters of notes; only the create body cuts them.
        assertEquals(ContractDraft(name = "이영희", phoneDigits = "01099998888", joinRoutes = setOf(JoinRoute.REFERRAL, JoinRoute.OTHER),
            joinRouteOther = "지인", paymentMethods = setOf(PaymentMethod.CARD, PaymentMethod.CASH), paymentAmounts = mapOf(PaymentMethod.CARD to 100_000L),
            amountText = "150000", contractDate = "2026-03-07", notes = "x".repeat(2100)), edited.draft)
        // Editing clears every needsCheck flag, yet an empty edit map returns the row unchanged,
        // flags included.
        assertEquals(emptySet(), edited.needsCheck)
        assertEquals(emptyMap(), ContractScanModel.problemsOf(edited))
        assertEquals(row, ContractScanModel.applyEdits(row, emptyMap()))

        val body = ContractScanModel.createBody(edited, edited = true)
        assertEquals(listOf("REFERRAL", "OTHER"), body["joinRoutes"]!!.jsonArray.map { (it as JsonPrimitive).content })
        assertEquals("지인", (body["joinRouteOther"] as JsonPrimitive).content)
        assertEquals(json("""{"CARD":100000}"""), body["paymentAmounts"])
        // Notes are cut to 2,000 characters in the body.
        assertEquals(2000, (body["notes"] as JsonPrimitive).content.length)
        // amount goes as a number, photoId is the one given to rowOf, and id is the generated
        // row-1.
        assertEquals(json("""{"amount":150000,"contractDate":"2026-03-07","photoId":"photo-1","aiModel":"server","edited":true,"id":"row-1"}"""),
            JsonObject(body.filterKeys { it in setOf("amount", "contractDate", "photoId", "aiModel", "edited", "id") }))
        // Without OTHER the free text is not sent; a blank date goes as null.
        val plain = ContractScanModel.createBody(edited.copy(draft = edited.draft.copy(joinRoutes = setOf(JoinRoute.FLYER), contractDate = "")), false)
        assertEquals(JsonNull, plain["joinRouteOther"])
        assertEquals(JsonNull, plain["contractDate"])
    }

    @Test
    fun cellTextParsesAndShowsRoutesAndPayments() {
        val (routes, other) = ContractCellText.parseJoinRoutes("인터넷/모르는 곳, 소개")
        // Routes come back in a fixed order, not the order typed; the text after the slash becomes
        // OTHER with its free text.
        assertEquals(listOf(JoinRoute.REFERRAL, JoinRoute.INTERNET, JoinRoute.OTHER), routes.toList())
        assertEquals("모르는 곳", other)
        // Showing reverses the parse and puts the free text inside 기타(...).
        assertEquals("소개, 인터넷, 기타(모르는 곳)", ContractCellText.joinRoutes(ContractDraft(joinRoutes = routes, joinRouteOther = other)))

        val (methods, amounts) = ContractCellText.parsePayments("현금 50,000원 + 카드 + 외상 3,000")
        // Unknown labels such as 외상 are dropped together with their amount; a method with no
        // amount, like 카드, is kept with none.
        assertEquals(listOf(PaymentMethod.CARD, PaymentMethod.CASH), methods.toList())
        assertEquals(mapOf(PaymentMethod.CASH to 50_000L), amounts)
        // Amounts are shown with thousands separators and without 원.
        assertEquals("카드, 현금 50,000", ContractCellText.payments(ContractDraft(paymentMethods = methods, paymentAmounts = amounts)))
    }

    @Test
    fun effectiveDateDrivesThePeriodFilterAndTheOrder() {
        val dated = DeskContract("a", contractDate = "2025-12-31", createdAt = 1)
        // 2026-01-31T16:00Z is already February 1st in Seoul.
        val undatable = DeskContract("b", contractDate = "12월 말", createdAt = Instant.parse("2026-01-31T16:00:00Z").toEpochMilli())
        val none = DeskContract("c")
        // contractDate wins when it parses; otherwise the Seoul day of createdAt is used, and with
        // neither the date is null.
        assertEquals(LocalDate.of(2025, 12, 31), dated.effectiveDate)
        assertEquals(LocalDate.of(2026, 2, 1), undatable.effectiveDate)
        assertNull(none.effectiveDate)

        val jan = LocalDate.of(2026, 1, 10)
        fun shown(p: ContractPeriod, t: LocalDate) = listOf(dated, undatable, none).filter { inPeriod(it.effectiveDate, p, t) }.map { it.id }
        // On 2026-01-10, last month is December 2025, so only a is shown; THIS_YEAR on the same
        // day leaves out a's 2025 date.
        assertEquals(listOf("a"), shown(ContractPeriod.LAST_MONTH, jan))
        assertEquals(listOf("b"), shown(ContractPeriod.THIS_MONTH, LocalDate.of(2026, 2, 20)))
        assertEquals(listOf("b"), shown(ContractPeriod.THIS_YEAR, jan))
        // Only ALL shows a contract that has no effective date.
        assertEquals(listOf("a", "b", "c"), shown(ContractPeriod.ALL, jan))

        val later = DeskContract("d", contractDate = "2025-12-31", createdAt = 5)
        // Newest effective date comes first. d and a share 2025-12-31, and d, created later, goes
        // ahead of a; the dateless c goes last.
        assertEquals(listOf("b", "d", "a", "c"), ContractsModel.sortContracts(listOf(none, dated, later, undatable)).map { it.id })
    }

    @Test
    fun readAllFollowsTheCursorUpToItsPageCap() = runBlocking {
        val endless = PagedClient(pages = Int.MAX_VALUE)
        // maxPages stops the walk after three pages, although every answer still has a next
        // cursor.
        val capped = endless.readAll<ContractPage>("/contracts", mapOf("memberId" to "m"), next = { it.next }, maxPages = 3)
        assertEquals(3, (capped as ServerResult.Ok).value.size)
        // The first request has no cursor; each later one sends the previous page's next.
        assertEquals(listOf(null, "p1", "p2"), endless.asked.map { it["cursor"] })
        assertEquals(setOf("m"), endless.asked.map { it["memberId"] }.toSet())
        // readAll keeps the caller's query keys and adds a limit of 500 to every request.
        assertEquals(setOf("500"), endless.asked.map { it["limit"] }.toSet())

        val two = PagedClient(pages = 2)
        val all = two.readAll<ContractPage>("/contracts", emptyMap(), next = { it.next })
        // With no maxPages given, the walk ends when next is null, here after two pages.
        assertEquals(listOf("c1", "c2"), (all as ServerResult.Ok).value.flatMap { p -> p.items.map { it.id } })
    }

    /** Answers page n with one contract "cn" and a next cursor "pn" until [pages]. */
    private class PagedClient(val pages: Int) : ServerClient {
        val asked = mutableListOf<Map<String, String?>>()
        override suspend fun <T> request(method: String, path: String, query: Map<String, String?>, body: String?, decode: (String) -> T): ServerResult<T> {
            asked += query
            // Counted after recording, so the first page is 1 and its contract is c1.
            val n = asked.size
            return ServerResult.Ok(decode("""{"items":[{"id":"c$n"}],"next":${if (n < pages) "\"p$n\"" else "null"}}"""))
        }
        /**
         * These throw if reached, so passing tests show readAll goes through request alone.
         */
        override suspend fun <T> requestLong(method: String, path: String, query: Map<String, String?>, body: String?, parse: (String) -> T) = error("unused")
        override suspend fun download(path: String, query: Map<String, String?>, sink: DownloadSink) = error("unused")
    }
}
