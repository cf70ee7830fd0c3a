/*
 * Checks the pure rules beneath the inventory jobs, without a server. `InventoryImport` is tested
 * for parsing dates and amounts, finding the header row, auto-mapping columns and deriving record
 * ids. `CreateSender` is tested for grouping batches and sending them through a `FakeClient` that
 * records each POST's record ids and answers from a lambda. `InventoryAiMapper` is tested on
 * hand-written JSON holding good, partial and malformed records.
 */
package com.velnerio.desktop.inventory

import com.velnerio.core.server.DownloadSink
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.desktop.ui.io.SheetCell
import com.velnerio.desktop.ui.io.SheetData
import com.velnerio.desktop.ui.io.SheetFile
import com.velnerio.feature.inventory.ai.InventoryAiMapper
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryField
import com.velnerio.feature.inventory.server.WireRecordCreate
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** The rules the inventory jobs rest on: import parsing and ids, batch sending, the AI mapping. */
class InventoryRulesTest {

    @Test
    fun importReadsDatesAndAmountsInTheShapesShopsWrite() {
        val d = LocalDate.of(2024, 1, 5)
        // Dashes, dots with a trailing dot, Korean year, month and day markers, eight bare digits,
        // and slashes with a time all read as 2024-01-05.
        listOf("2024-01-05", "2024.1.5.", "2024년 1월 5일", "20240105", "2024/1/5 09:30").forEach {
            assertEquals(d, InventoryImport.parseDate(SheetCell.Text(it)), it)
        }
        assertEquals(d, InventoryImport.parseDate(SheetCell.Number(45296.0)))      // Excel serial
        // A number cell holding eight digits is read the same way as the text "20240105".
        assertEquals(d, InventoryImport.parseDate(SheetCell.Number(20240105.0)))
        // Month 13, a date with no year, and a small number are all rejected with null.
        listOf(SheetCell.Text("20241305"), SheetCell.Text("1월 5일"), SheetCell.Number(123.0)).forEach {
            assertNull(InventoryImport.parseDate(it), it.toString())
        }
        // The currency sign, thousands commas and the trailing 원 are stripped before the digits
        // are read.
        assertEquals(2_213_000L, InventoryImport.parseAmount(SheetCell.Text("₩2,213,000")))
        assertEquals(5000L, InventoryImport.parseAmount(SheetCell.Text("5,000원")))
        assertEquals(7L, InventoryImport.parseAmount(SheetCell.Number(7.0)))
        // Amounts must be whole and non-negative. Fractions, negatives and empty text give null.
        listOf(SheetCell.Text("12.5"), SheetCell.Text("-3"), SheetCell.Number(1.5), SheetCell.Number(-1.0), SheetCell.Text("")).forEach {
            assertNull(InventoryImport.parseAmount(it), it.toString())
        }
    }

    @Test
    fun importFindsTheHeaderRowAndGivesTheSameIdsEveryTime() {
        val title = listOf(SheetCell.Text("2024년 입고 내역 (날짜순)"))
        val header = listOf("일자", "구분", "합계금액", "품명", "거래처").map { SheetCell.Text(it) }
        val body = listOf(SheetCell.Text("2024-01-05"), SheetCell.Text("그립"), SheetCell.Number(1000.0), SheetCell.Text("그립 1개"), SheetCell.Text("골프상사"))
        val sheet = SheetData("1월", listOf(title, emptyList(), header, body))
        // The title row and the empty row are skipped; the header-like row is at index 2.
        assertEquals(2, InventoryImport.headerRow(sheet))
        val mapping = InventoryImport.autoMap(header)
        // Every `ImportField` maps to the column at its own ordinal, so these five header words
        // must line up with the enum's order.
        assertEquals(ImportField.entries.associateWith { it.ordinal }, mapping)
        // No header-like row: the first non-empty row.
        assertEquals(1, InventoryImport.headerRow(SheetData("x", listOf(emptyList(), title, listOf(SheetCell.Text("날짜"))))))

        val file = SheetFile("a.xlsx", "abc", listOf(sheet))
        val first = InventoryImport.rows(file, sheet, 2, mapping, null).single()
        // Renaming the file does not change the id; the id is not derived from the file name.
        assertEquals(first.id, InventoryImport.rows(file.copy(fileName = "b.xlsx"), sheet, 2, mapping, null).single().id)
        // The body row sits at index 3 and its id equals `recordId(…, 4)`, so the number passed is
        // the row index plus one. A different sheet name or file value gives a different id.
        assertEquals(InventoryImport.recordId("abc", "1월", 4), first.id)
        assertTrue(first.id != InventoryImport.recordId("abc", "2월", 4) && first.id != InventoryImport.recordId("abd", "1월", 4))
        // The text "그립" maps to GRIP. With no memo column in `ImportField`'s order, the supplier
        // column feeds the memo.
        assertEquals(InventoryCategory.GRIP to "골프상사", first.category to first.memo)
    }

    private fun create(id: String, photo: String?) = WireRecordCreate(id = id, category = "GRIP", photoId = photo)

    /** Answers each POST with [answer] for the ids sent, and notes them. */
    private class FakeClient(val answer: (List<String>) -> ServerResult<String>) : ServerClient {
        val sent = mutableListOf<List<String>>()
        override suspend fun <T> request(method: String, path: String, query: Map<String, String?>, body: String?, decode: (String) -> T): ServerResult<T> {
            // Each id is read as JSON text and its quotes are trimmed, turning `"p1"` into p1.
            val ids = Json.parseToJsonElement(body!!).jsonObject["records"]!!.jsonArray.map { it.jsonObject["id"].toString().trim('"') }
            sent += ids
            return when (val r = answer(ids)) {
                is ServerResult.Ok -> ServerResult.Ok(decode(r.value))
                is ServerResult.Err -> r
            }
        }
        // Long requests go through the same path, so they are noted and answered alike.
        override suspend fun <T> requestLong(method: String, path: String, query: Map<String, String?>, body: String?, parse: (String) -> T) = request(method, path, query, body, parse)
        override suspend fun download(path: String, query: Map<String, String?>, sink: DownloadSink): ServerResult<Unit> = error("unused")
    }

    @Test
    fun createSenderGroupsByPhotoAtMostEightAndResendsAConflictSingly() = runBlocking {
        // Eleven records share photo "P" and two have no photo, 13 in all.
        val records = (1..11).map { create("p$it", "P") } + listOf(create("a", null), create("b", null))
        val groups = CreateSender.groups(records)
        // The 13 records come back as a group of 8 followed by a group of 5.
        assertEquals(listOf(8, 5), groups.map { it.size })
        assertEquals(List(8) { "P" } + List(5) { null }, groups.flatten().map { it.photoId })

        val conflict = ServerError(ServerErrorCode.CONFLICT, "이미 저장된 기록이에요.", "duplicate", 409)
        // Any batch that contains p2 is answered with a 409 conflict; every other batch succeeds.
        val client = FakeClient { ids -> if ("p2" in ids) ServerResult.Err(conflict) else ServerResult.Ok("""{"records":[]}""") }
        val results = linkedMapOf<String, CreateSender.Result>()
        var answers = 0
        val stop = CreateSender(client) {}.send(records.take(3), onAnswer = { answers++ }) { id, r -> results[id] = r }
        assertNull(stop)
        // The batch of three conflicts, so each id is sent again alone. Only p2 fails again.
        assertEquals(listOf(listOf("p1", "p2", "p3"), listOf("p1"), listOf("p2"), listOf("p3")), client.sent)
        // Two answers are counted over these four sends.
        assertEquals(2, answers)
        assertEquals(CreateSender.Result.Failed("이미 저장된 기록이에요."), results["p2"])
        assertTrue(results["p1"] is CreateSender.Result.Saved && results["p3"] is CreateSender.Result.Saved)

        // A network stop ends the run: later groups are not sent and nothing more is reported.
        val offline = FakeClient { ServerResult.Err(ServerError.network()) }
        val seen = mutableListOf<String>()
        // Every request fails with a network error.
        val stopped = CreateSender(offline) {}.send(records, onAnswer = {}) { id, _ -> seen += id }
        assertEquals(ServerErrorCode.NETWORK, stopped?.code)
        // The first group's network error stops the run: a null return means a finished run, and
        // here the error is returned. No second group is sent.
        assertEquals(1, offline.sent.size)
        assertTrue(seen.isEmpty())
    }

    @Test
    fun aiMapperReadsWhatItCanAndFlagsTheRest() {
        // The first record is full but has an unknown review field and a malformed region. The
        // second has an unknown category, a negative amount and blank items. "junk" is not an
        // object. The last has an object as its date and a fractional amount.
        val json = Json.parseToJsonElement(
            """{"supplier":"골프상사","records":[
                {"date":"12/30","category":"샤프트","totalAmount":"12,000원","items":[{"name":"샤프트 A","qty":2,"unit":"자루"},{"qty":1}],
                 "splitNote":"샤프트만","needsReview":["amount","bogus"],"regions":{"amount":{"x":0.1,"y":0.5,"w":0.2,"h":0.05},"date":{"x":"?"}}},
                {"category":"??","totalAmount":-5,"itemsText":"  "},
                "junk", {"date":{"y":1},"totalAmount":3.5}]}""",
        ).jsonObject
        val out = InventoryAiMapper.map(json, LocalDate.of(2025, 1, 3))
        assertEquals("골프상사", out.supplier)
        // The string entry is dropped, leaving three records.
        assertEquals(3, out.records.size)
        val (a, b, c) = out.records
        // Dated against 2025-01-03, December 30 of 2025 would lie after the scan, so the year
        // becomes 2024.
        assertEquals(LocalDate.of(2024, 12, 30), a.date)                 // no year, not after the scan date
        // "12,000원" is read as 12000. Item lines become "name qty unit" text, and the line without
        // a name is dropped.
        assertEquals(Triple(InventoryCategory.SHAFT, 12000L, "샤프트 A 2자루"), Triple(a.category, a.totalAmount, a.itemsText))
        // "bogus" is not an `InventoryField`, so only AMOUNT stays flagged.
        assertEquals(setOf(InventoryField.AMOUNT), a.needsReview)
        // The date region has a non-numeric x, so only the amount region is kept.
        assertEquals(setOf(InventoryField.AMOUNT), a.regions.keys)
        assertEquals("샤프트만", a.splitNote)
        assertEquals(InventoryCategory.DEFAULT to "", b.category to b.itemsText)
        // The second record could not be read at all, so every field is flagged for review.
        assertEquals(InventoryField.entries.toSet(), b.needsReview)
        // An object as a date and 3.5 as an amount both come out as null.
        assertEquals(null to null, c.date to c.totalAmount)
        assertEquals(0, InventoryAiMapper.map(JsonObject(emptyMap()), LocalDate.now()).records.size)
        // Records given as an object instead of an array give no records, as does an empty object.
        assertEquals(0, InventoryAiMapper.map(Json.parseToJsonElement("""{"records":{"a":1}}""").jsonObject, LocalDate.now()).records.size)
    }
}
