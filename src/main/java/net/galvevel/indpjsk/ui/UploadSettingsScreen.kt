/*
 * Shows the stored upload entries as a list and swaps to an edit form while one is being added or
 * changed. The list lives in remembered state that is loaded once from UploadStore. Each switch,
 * save and confirmed delete builds a new list and passes it to update, which sets the state and
 * writes the whole list back. Rows are addressed by position, so edit and delete carry the row
 * index. finishLoad clears the error states and opens the import dialog with the fetched text.
 */
package net.galvevel.indpjsk.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.galvevel.indpjsk.upload.UploadEntry
import net.galvevel.indpjsk.upload.UploadStore

/**
 * Lists the upload entries with an on/off switch, edit and delete each, and opens the edit form
 * for a new or existing entry. Every change is written through [UploadStore.save].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UploadSettingsScreen(onBack: () -> Unit) {
    val s = ComposableSingletonsUploadSettingsScreen
    // Read from the store only on first composition; after that, this state rather than the store
    // is what the screen shows.
    var entries by remember { mutableStateOf(UploadStore.load()) }
    var editing by remember { mutableStateOf<UploadEditTarget?>(null) }
    var deleting by remember { mutableStateOf<Int?>(null) }
    // The one write path: the state changes first so the list recomposes, then the full list is
    // saved, never a single entry.
    fun update(list: List<UploadEntry>) {
        entries = list
        UploadStore.save(list)
    }
    // Returns a copy with position i swapped for e and leaves entries as it is. For three entries
    // and i = 1, only the middle one changes.
    fun replaced(i: Int, e: UploadEntry) = entries.toMutableList().also { it[i] = e }

    // While a target is set, the form replaces the whole screen, and the early return skips both
    // the list and the delete dialog. A null index means a new entry appended at the end;
    // otherwise the entry at that index is replaced.
    editing?.let { t ->
        UploadEditScreen(t, onBack = { editing = null }, onSave = { e ->
            update(t.index?.let { replaced(it, e) } ?: (entries + e))
            editing = null
        })
        return
    }

    Scaffold(topBar = {
        TopAppBar(
            title = s.uploadSettingsTitle,
            navigationIcon = { IconButton(onClick = onBack, content = s.backIcon) },
            actions = { IconButton(onClick = { editing = UploadEditTarget(null, null) }, content = s.addIcon) },
        )
    }) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            itemsIndexed(entries) { i, e ->
                ListItem(
                    headlineContent = { Text(e.profile.type.displayName) },
                    supportingContent = { Text(e.profile.id) },
                    trailingContent = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Flipping the switch saves at once: the row's entry is copied with
                            // enabled changed and put back at position i.
                            Switch(e.enabled, { update(replaced(i, e.copy(enabled = it))) })
                            IconButton(onClick = { editing = UploadEditTarget(i, e) }, content = s.editIcon)
                            IconButton(onClick = { deleting = i }, content = s.deleteIcon)
                        }
                    },
                )
            }
        }
    }

    // Confirming drops only position i, so with entries A, B, C and i = 1 the saved list is A, C.
    deleting?.let { i ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = s.deleteUploadConfigText,
            text = { Text("确定删除「${entries[i].profile.type.displayName} ${entries[i].profile.id}」吗？") },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    update(entries.filterIndexed { j, _ -> j != i })
                }, content = s.deleteButtonText)
            },
            dismissButton = { TextButton(onClick = { deleting = null }, content = s.cancelButtonText) },
        )
    }
}

/** A loaded file or URL body goes into the import dialog, which opens with no error shown. */
internal fun finishLoad(
    loadError: MutableState<String?>,
    importText: MutableState<String>,
    importError: MutableState<String?>,
    importDialog: MutableState<Boolean>,
    text: String,
) {
    loadError.value = null
    importError.value = null
    importText.value = text
    importDialog.value = true
}
