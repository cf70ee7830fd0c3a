/*
 * Drives the desktop inventory models end to end against a StandIn server, building each model
 * with the signed-in client and a `checked` callback that does nothing. The import, scan and trash
 * models are wired to a desk model through `onSaved` or `onRestored = desk::applyWrite`, so their
 * writes reach that desk's records and stock without a sync. A second desk model on the same
 * client stands for another PC and sees changes only after `sync()`. Each test runs the suspend
 * calls inside `runBlocking` and asserts on each model's `state.value`. A temp directory holds
 * scan photos for the test and is deleted after it.
 */
package com.velnerio.desktop.inventory

import androidx.compose.runtime.mutableStateOf
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.delete
import com.velnerio.desktop.ui.LoadState
import com.velnerio.desktop.ui.io.SheetCell
import com.velnerio.desktop.ui.io.SheetData
import com.velnerio.desktop.ui.io.SheetFile
import com.velnerio.desktop.ui.scan.DesktopScan
import com.velnerio.desktop.ui.table.CellId
import com.velnerio.desktop.ui.table.EditBuffer
import com.velnerio.desktop.ui.table.RowState
import com.velnerio.feature.inventory.model.InventoryItem
import com.velnerio.testing.StandIn
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The inventory jobs through the models as InventoryFeature builds them, against the stand-in server. */
class InventoryJobsTest {
    /**
     * Created when the test instance is built; `clean` deletes it with everything written into it.
     */
    private val dir: File = Files.createTempDirectory("inventory-test").toFile()
    /**
     * Ignores every server result, so failures show up only in the models' own state such as row
     * states and summaries.
     */
    private val checked: suspend (ServerResult<*>) -> Unit = {}

    @AfterTest
    fun clean() {
        dir.deleteRecursively()
    }

    /**
     * Builds one sheet named "3월". Row 0 is a title row and row 1 is the header, so the import
     * should report header index 1. The given rows follow from index 2. The second argument is
     * what record ids are derived from, so reusing this helper reproduces the same ids.
     */
    private fun sheet(vararg rows: List<SheetCell>) = SheetFile(
        "입고.xlsx", "f00d", listOf(SheetData("3월", listOf(
            listOf(SheetCell.Text("3월 입고"), SheetCell.Empty),
            listOf("날짜", "카테고리", "금액", "품목", "비고").map { SheetCell.Text(it) },
        ) + rows)),
    )

    /**
     * Five cells in header order: date, category, amount, items, and an empty memo column.
     */
    private fun row(date: String, category: String, amount: Double, items: String) =
        listOf(SheetCell.Text(date), SheetCell.Text(category), SheetCell.Number(amount), SheetCell.Text(items), SheetCell.Empty)

    @Test
    fun importSavesNewRowsOnceAndEveryDeskSeesThem(): Unit = StandIn().use { s ->
        val a = s.signIn()
        val desk = InventoryDeskModel(a.client, checked)
        val import = InventoryImportModel(a.client, checked, onSaved = desk::applyWrite)
        // The third row's date "3월" has no year or day, so it cannot be read as a date, which
        // gives the valid flags `[true, true, false]`.
        val file = sheet(row("2026.3.2", "그립", 120000.0, "투어벨벳 10개"), row("20260303", "SHAFT", 90000.0, "샤프트 A 2자루"),
            row("3월", "기타", 1.0, ""))
        runBlocking {
            import.load(file)
            assertEquals(1, import.state.value.headerIndex)
            // The third row starts invalid only because of its date. It becomes valid when the
            // date cell is edited to "2026-03-04".
            assertEquals(listOf(true, true, false), import.state.value.rows.map { it.valid })
            // The bad date is fixed inline; the row is checked again.
            val bad = import.state.value.rows[2]
            import.edit(CellId(bad.id, ImportField.DATE.name), "2026-03-04", bad.dateText)
            import.save()
            // All three rows are saved because the bad one was fixed before `save()`. `onSaved`
            // has already pushed them into `desk`.
            assertEquals("3줄을 저장했어요.", import.state.value.summary)
            assertEquals(3, desk.state.value.records.size)

            // Another PC loads them through the change feed, stock included.
            val other = InventoryDeskModel(a.client, checked)
            // This fresh model has no records until `sync()` pulls them from the change feed.
            other.sync()
            assertEquals(LoadState.Ready, other.state.value.load)
            assertEquals(desk.state.value.records.map { it.id }.toSet(), other.state.value.records.map { it.id }.toSet())
            // Stock is derived from item text: "투어벨벳 10개" becomes name 투어벨벳 with quantity 10. The
            // third row has empty items, so it adds no stock line.
            assertEquals(listOf("투어벨벳" to 10L, "샤프트 A" to 2L), other.state.value.stock.map { it.name to it.quantity })

            // The same file again gives the same ids: nothing new to save.
            val again = InventoryImportModel(a.client, checked, onSaved = other::applyWrite)
            // Passes the ids that already exist. Ids depend on the file value, sheet and row
            // rather than on when the file was loaded, so loading the same file again yields the
            // same ids and save finds nothing new.
            again.setExisting(other.state.value.records.map { it.id }.toSet())
            again.load(file)
            assertEquals(import.state.value.rows.map { it.id }, again.state.value.rows.map { it.id })
            again.save()
            assertEquals("저장할 새 줄이 없어요.", again.state.value.summary)
        }
    }

    @Test
    fun gridEditsSaveWithMarksAndAStaleCopyGetsAConflict(): Unit = StandIn().use { s ->
        val a = s.signIn()
        val desk = InventoryDeskModel(a.client, checked)
        val import = InventoryImportModel(a.client, checked, onSaved = desk::applyWrite)
        val stale = InventoryDeskModel(a.client, checked)
        runBlocking {
            import.load(sheet(row("2026-03-02", "그립", 1000.0, "그립 1개"), row("2026-03-01", "그립", 2000.0, "그립 2개")))
            import.save()
            desk.sync()
            stale.sync()
            val (r1, r2) = desk.state.value.records

            // `edit` takes the cell, the new text and the original text. Here the amount goes from
            // 1000 to 1500.
            desk.edit(CellId(r1.id, "amount"), "1500", "1000")
            desk.edit(CellId(r1.id, "memo"), "x", "")
            desk.edit(CellId(r1.id, "memo"), "", "")          // typed back: drops out
            // Sets the category on both rows in one call; the list also includes an id that has no
            // record.
            desk.bulkSet(listOf(r1.id, r2.id, "gone"), "category", "GOODS")
            // Memo is missing because it was typed back to its original value. Only amount and the
            // bulk category remain pending for r1.
            assertEquals(mapOf("amount" to "1500", "category" to "GOODS"), desk.state.value.edits.row(r1.id))
            desk.save()
            assertTrue(desk.state.value.edits.isEmpty)
            assertEquals(RowState.Saved, desk.state.value.rowStates[r1.id])
            val saved = desk.state.value.records.first { it.id == r1.id }
            assertEquals(1500L, saved.totalAmount)
            assertEquals("GOODS", saved.category)
            // Each successful save raises the record's version by one. The stale model still holds
            // the old version.
            assertEquals(r1.version + 1, saved.version)
            // Stock lines follow their record's category, so after both rows move to GOODS only
            // that category remains.
            assertEquals(setOf("GOODS"), desk.state.value.stock.map { it.category }.toSet())

            // The other PC still holds the old version: its save is a conflict and keeps the edit.
            stale.edit(CellId(r1.id, "memo"), "늦은 메모", "")
            // The save is sent with the old version, so the row becomes a Conflict and the pending
            // memo edit is kept for the user.
            stale.save()
            assertEquals(RowState.Conflict(InventoryDeskModel.CONFLICT_MESSAGE), stale.state.value.rowStates[r1.id])
            assertEquals("늦은 메모", stale.state.value.edits.row(r1.id)["memo"])
            // Drops the conflicting edit and its row state, then reloads the record, so the
            // server's 1500 becomes visible.
            stale.reloadConflicts()
            assertTrue(stale.state.value.edits.isEmpty)
            assertNull(stale.state.value.rowStates[r1.id])
            assertEquals(1500L, stale.state.value.records.first { it.id == r1.id }.totalAmount)

            stale.edit(CellId(r2.id, "memo"), "버릴 메모", "")
            stale.discard()
            assertTrue(stale.state.value.edits.isEmpty)
            desk.sync()
            // Syncing clears the Saved marks that `desk.save()` left in `rowStates`.
            assertTrue(desk.state.value.rowStates.isEmpty())

            // Item lines of one record from its detail pane, with the row's pending cell edit.
            desk.edit(CellId(r2.id, "memo"), "줄 고침", "")
            // These are the stored item lines of r2 that the detail pane shows.
            val base = mutableStateOf(listOf(InventoryItem("l1", "그립", 2), InventoryItem("l2", "테이프", 1, "롤")))
            // Line l1's quantity changes from 2 to 5, and line l2's name is blanked. After the
            // save the items text is only "그립 5", so the blanked line is gone.
            val lines = mutableStateOf(EditBuffer().set(CellId("l1", LineColumns.QTY), "5", "2").set(CellId("l2", LineColumns.NAME), " ", "테이프"))
            val message = mutableStateOf("" to false)
            // Saves r2's line edits together with its pending memo cell edit, and reports the
            // outcome into `message` as a text and an is-error flag.
            SaveRecordsTask(SaveItemsAction(desk, desk.state.value.records.first { it.id == r2.id }), base, lines, message)
            assertEquals("저장했어요." to false, message.value)
            val r2now = desk.state.value.records.first { it.id == r2.id }
            assertEquals("그립 5" to "줄 고침", r2now.itemsText to r2now.memo)
            // Stock sums across records: r1 still has "그립 1개" and r2 now has 5, giving 그립 6.
            assertEquals(listOf("그립" to 6L), desk.state.value.stock.map { it.name to it.quantity })
        }
    }

    @Test
    fun trashedRecordsLeaveTheFeedAndComeBackOnRestore(): Unit = StandIn().use { s ->
        val a = s.signIn()
        val desk = InventoryDeskModel(a.client, checked)
        val import = InventoryImportModel(a.client, checked, onSaved = desk::applyWrite)
        val trash = InventoryTrashModel(a.client, checked, onRestored = desk::applyWrite)
        runBlocking {
            import.load(sheet(row("2026-03-02", "그립", 1000.0, "그립 1개")))
            import.save()
            desk.sync()
            val id = desk.state.value.records.single().id
            // The phone app trashes it; the next sync drops it by its tombstone.
            assertIs<ServerResult.Ok<*>>(a.client.delete("/inventory/records/$id"))
            desk.sync()
            // The tombstone removes both the record and the stock it contributed.
            assertTrue(desk.state.value.records.isEmpty() && desk.state.value.stock.isEmpty())

            // Importing the same row again is refused: the record is in the trash.
            val again = InventoryImportModel(a.client, checked)
            again.load(sheet(row("2026-03-02", "그립", 1000.0, "그립 1개")))
            again.save()
            // The same helper, sheet and row position give the same id as the trashed record, so
            // the save is refused for that id.
            assertEquals(RowState.Failed("같은 기록이 휴지통에 있어요. 휴지통에서 되살려 주세요."), again.state.value.rowStates[id])

            // Fills the trash model, which should list exactly the one deleted id.
            loadTrashModel(trash)
            assertEquals(listOf(id), trash.state.value.items.map { it.id })
            // The selection holds the trashed id plus a value that matches no trash item. After
            // the restore the whole selection is empty.
            val selection = mutableStateOf<Set<Any>>(setOf(id, 7))
            restoreSelectedTrash(trash, selection)
            assertTrue(trash.state.value.items.isEmpty() && selection.value.isEmpty())
            // `onRestored` feeds the restored record back into `desk` without a sync, together
            // with its stock line.
            assertEquals(listOf(id), desk.state.value.records.map { it.id })
            assertEquals(1, desk.state.value.stock.size)
            trash.restore(listOf(id))
            // Restoring an id that is no longer in the trash marks that row as Failed.
            assertIs<RowState.Failed>(trash.state.value.rowStates[id])
        }
    }

    @Test
    fun scanReadsReviewsAndSavesRecords(): Unit = StandIn().use { s ->
        val a = s.signIn()
        val desk = InventoryDeskModel(a.client, checked)
        // Fixes "today" to 2026-03-05, so a draft whose date cannot be read gets that date, as
        // checked below.
        val scan = InventoryScanModel(a.client, checked, onSaved = desk::applyWrite, today = { LocalDate.of(2026, 3, 5) })
        // A blank 40×30 image is enough to drive the read path; nothing on it can be read.
        val photo = File(dir, "영수증.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        runBlocking {
            scan.read(listOf(photo, photo))
            // With no AI key stored, `read` sets `keyMissing`. Only one problem entry is kept even
            // though two photos were given, and it is prefixed with the file name.
            assertTrue(scan.state.value.keyMissing)
            assertEquals(listOf("영수증.png: ${DesktopScan.KEY_MISSING_MESSAGE}"), scan.state.value.problems)

            synchronized(s.store) { s.store.aiKey = "key" }
            scan.read(listOf(photo))
            val draft = scan.state.value.rows.single()
            // The draft falls back to today's date and flags date, amount and items for review.
            assertEquals("2026-03-05" to setOf("date", "amount", "items"), draft.date to draft.needsReview)
            // Of the flagged fields only items counts as a problem. The following `save()` leaves
            // no row state for the draft.
            assertEquals(setOf("items"), scan.problemsOf(draft).keys)
            scan.save()
            assertEquals(null, scan.state.value.rowStates[draft.id])

            scan.edit(CellId(draft.id, "items"), "그립 4개", "")
            scan.edit(CellId(draft.id, "amount"), "48,000", "")
            scan.edit(CellId(draft.id, "category"), "GRIP", draft.category)
            // Editing a field clears its review flag. Date was never edited, so it stays flagged.
            assertEquals(setOf("date"), scan.state.value.rows.single().needsReview)
            scan.save()
            assertEquals("1개를 저장했어요.", scan.state.value.summary)
            val record = desk.state.value.records.single()
            // "48,000" is stored as 48000, and the record's source reads "server".
            assertEquals(Triple(48000L, "GRIP", "server"), Triple(record.totalAmount, record.category, record.source))
            assertEquals(listOf("그립" to 4L), desk.state.value.stock.map { it.name to it.quantity })

            // Removing the draft by id empties the review list. `close()` then ends the scan
            // model.
            scan.remove(setOf(draft.id))
            assertTrue(scan.state.value.rows.isEmpty())
            scan.close()
        }
    }
}
