package com.velnerio.desktop.ui.table

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.unit.dp
import com.velnerio.desktop.ui.feature.TablePrefs
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule

@OptIn(ExperimentalTestApi::class)
class FlexDataTableTest {
    @get:Rule
    val rule = createComposeRule()

    private data class Grip(val id: String, val name: String, val price: String)

    @Test
    fun `Enter and double click edit cells, commits send new and original, Enter moves down and Esc cancels`() {
        val rows = listOf(Grip("g1", "골프프라이드", "12000"), Grip("g2", "이오미", "9000"))
        val columns = listOf(
            TableColumn<Grip>("name", "이름", text = { it.name }, editor = CellEditor.Text),
            TableColumn("price", "가격", text = { it.price }, editor = CellEditor.Number()),
        )
        // This stub keeps no widths, so each run starts from default column widths.
        val prefs = object : TablePrefs {
            override fun widths(tableId: String) = emptyMap<String, Float>()
            override fun saveWidths(tableId: String, widths: Map<String, Float>) = Unit
        }
        val edits = mutableListOf<Triple<CellId, String, String>>()
        var selection by mutableStateOf(emptySet<Any>())
        rule.setContent {
            FlexDataTable(
                rows, columns, { it.id }, selection, { selection = it }, "grips", prefs, Modifier.size(600.dp, 300.dp),
                onCellEdit = { cell, value, original -> edits += Triple(cell, value, original) },
            )
        }

        // A click selects the row by its key from the key lambda.
        rule.onNodeWithText("9000").performClick()
        assertEquals(setOf<Any>("g2"), selection)
        rule.onNode(isFocused()).performKeyInput { pressKey(Key.Enter) }
        // The raw typed text goes to onCellEdit unparsed, together with the original cell text.
        rule.onNode(hasSetTextAction()).performTextReplacement("9,500")
        rule.onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        assertEquals(listOf(Triple(CellId("g2", "price"), "9,500", "9000")), edits)

        // A double click opens the editor directly, without Enter.
        rule.onNodeWithText("골프프라이드").performMouseInput { doubleClick() }
        rule.onNode(hasSetTextAction()).performTextReplacement("골프")
        rule.onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        // Committing with Enter also moves the editor down to g2's name cell.
        assertEquals(Triple(CellId("g1", "name"), "골프", "골프프라이드"), edits.last())
        // Enter opened the same column one row down; Esc leaves it without a commit.
        rule.onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Escape) }
        // Escape closes that editor, and no third edit is recorded.
        rule.onAllNodes(hasSetTextAction()).assertCountEquals(0)
        assertEquals(2, edits.size)
    }
}
