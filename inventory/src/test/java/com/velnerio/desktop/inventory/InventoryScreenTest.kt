/*
 * Seeds one record by saving an import dated today on the Seoul clock, then renders
 * `InventoryFeature.Content` with a `FeatureContext` built from the signed-in client and user. It
 * checks the list, the summary line, the stock tab and the empty trash tab by waiting for their
 * texts to appear.
 */
package com.velnerio.desktop.inventory

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.feature.TablePrefs
import com.velnerio.desktop.ui.io.SheetCell
import com.velnerio.desktop.ui.io.SheetData
import com.velnerio.desktop.ui.io.SheetFile
import com.velnerio.testing.StandIn
import java.time.LocalDate
import kotlin.test.Test
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Rule

/** The inventory menu as the shell shows it: it loads through the change feed and switches tabs. */
@OptIn(ExperimentalTestApi::class)
class InventoryScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Table prefs that store no column widths and discard saves, so every column opens at its
     * default width.
     */
    private val prefs = object : TablePrefs {
        override fun widths(tableId: String) = emptyMap<String, Float>()
        override fun saveWidths(tableId: String, widths: Map<String, Float>) = Unit
    }

    /**
     * Polls for up to 10 seconds until some node with exactly this text exists, then continues.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theMenuLoadsRecordsAndShowsEachTab(): Unit = StandIn().use { s ->
        val a = s.signIn()
        // The record's date is today by the Seoul clock.
        val today = LocalDate.now(Seoul).toString()
        runBlocking {
            // Here the header sits at row 0 and the one data row follows it.
            val import = InventoryImportModel(a.client, {})
            import.load(SheetFile("a.csv", "1", listOf(SheetData("s", listOf(
                listOf("날짜", "카테고리", "금액", "품목").map { SheetCell.Text(it) },
                listOf(SheetCell.Text(today), SheetCell.Text("그립"), SheetCell.Number(36000.0), SheetCell.Text("투어벨벳 3개")),
            )))))
            import.save()
        }
        val context = FeatureContext(
            a.client, a.user, MainScope(), {}, MutableStateFlow(0), MutableStateFlow(false), prefs, { _, _ -> },
        )
        rule.setContent { InventoryFeature.Content(context) }
        waitFor("투어벨벳 3개")
        // One record worth 36000 is summarised as a count and a comma-grouped total.
        rule.onNodeWithText("1건 · 36,000원").assertExists()
        rule.onNodeWithText(InventoryTab.STOCK.label).performClick()
        // The stock tab lists the item name 투어벨벳 with its count split off.
        waitFor("투어벨벳")
        rule.onNodeWithText(InventoryTab.TRASH.label).performClick()
        waitFor("휴지통이 비어 있어요.")
    }
}
