/*
 * Turns OS file drags into a list of regular files and shows a hint overlay while such a drag
 * hovers over a composable area. droppedFiles converts the drag's URI strings into File objects
 * and drops any that fail to parse or are not regular files. FileDropBox's target calls it on drop
 * and forwards only a non-empty list to onFiles. The over flag, set by the enter, exit, end and
 * drop callbacks, decides whether the overlay is drawn over the content.
 */
package com.velnerio.desktop.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import androidx.compose.ui.unit.dp
import java.io.File
import java.net.URI

/** Resolve a drag/drop event to the list of files that were dropped. */
@OptIn(ExperimentalComposeUiApi::class)
fun droppedFiles(event: DragAndDropEvent): List<File> {
    // A drag that is not a file list, such as dragged text, yields an empty list.
    val files = (event.dragData() as? DragData.FilesList) ?: return emptyList()
    // readFiles gives URI strings; malformed ones, or ones File(URI) rejects, are skipped, and
    // isFile removes directories, so dropping only a folder yields an empty list.
    return files.readFiles()
        .mapNotNull { uri -> runCatching { File(URI(uri)) }.getOrNull() }
        .filter { it.isFile }
}

/**
 * A zone that accepts files dragged in from the OS (Explorer/Finder). While a file hovers
 * over it a light-blue overlay with [hint] appears. Dropping calls [onFiles] with the files.
 * When [enabled] is false the zone just renders its content and ignores drops.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
fun FileDropBox(
    hint: String,
    onFiles: (List<File>) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    var over by remember { mutableStateOf(false) }
    // Keyed on onFiles so a new callback builds a new target instead of the old lambda staying
    // captured.
    val target = remember(onFiles) {
        object : DragAndDropTarget {
            override fun onEntered(event: DragAndDropEvent) { over = true }
            override fun onExited(event: DragAndDropEvent) { over = false }
            override fun onEnded(event: DragAndDropEvent) { over = false }
            override fun onDrop(event: DragAndDropEvent): Boolean {
                // Cleared before checking the files so the overlay disappears even when the drop
                // is rejected.
                over = false
                val files = droppedFiles(event)
                // Returning false reports the drop as not accepted when nothing usable arrived.
                if (files.isEmpty()) return false
                onFiles(files)
                return true
            }
        }
    }

    // When disabled, no target is attached, so no drag events reach this zone.
    val base = if (enabled) {
        modifier.dragAndDropTarget(
            shouldStartDragAndDrop = { event -> event.dragData() is DragData.FilesList },
            target = target,
        )
    } else {
        modifier
    }

    Box(modifier = base) {
        content()
        // Placed after content so the overlay draws on top within the Box.
        if (over) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(FlexColors.Blue50.copy(alpha = 0.92f))
                    .border(2.dp, FlexColors.Blue500),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    hint,
                    color = FlexColors.Blue600,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
