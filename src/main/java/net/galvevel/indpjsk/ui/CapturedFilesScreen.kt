/*
 * Lists the files from CaptureFiles with size and modification time, opens one through onOpenFile
 * on tap, and deletes them all after a confirmation dialog. The list is read when the screen
 * enters composition and read again only after clearing, so files written while the screen is open
 * appear on the next visit. After clearing, an empty list disables the delete button and shows the
 * empty message.
 */
package net.galvevel.indpjsk.ui

import android.text.format.Formatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import net.galvevel.indpjsk.R
import net.galvevel.indpjsk.data.CaptureFiles
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun CapturedFilesScreen(onOpenFile: (File) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // Read during the first composition and kept in state, so reassigning it after clearing
    // recomposes the list.
    var files by remember { mutableStateOf(CaptureFiles.list(context)) }
    var confirmClear by remember { mutableStateOf(false) }
    // Remembered so one formatter serves every row; the pattern uses a 24-hour clock and the
    // device's default locale.
    val timeFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()) }

    Scaffold(
        topBar = {
            BackTopBar("捕获文件", onBack) {
                // Disabled while the list is empty, so the dialog is not opened for zero files.
                IconButton(onClick = { confirmClear = true }, enabled = files.isNotEmpty()) {
                    Icon(painterResource(R.drawable.delete_24px), contentDescription = "清空")
                }
            }
        },
    ) { padding ->
        if (files.isEmpty()) {
            Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无捕获文件")
            }
        } else {
            LazyColumn(Modifier.padding(padding).fillMaxSize()) {
                // File paths key the rows, so the same path must not be listed twice.
                items(files, key = { it.path }) { file ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpenFile(file) }.padding(16.dp, 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Icon(painterResource(R.drawable.file_open_24px), contentDescription = null)
                        Column {
                            Text(file.name)
                            // length() and lastModified() are read from the file system each time
                            // the row composes; a file removed in the meantime reports 0 for both.
                            Text(
                                "${Formatter.formatFileSize(context, file.length())} · " +
                                    timeFormat.format(Date(file.lastModified())),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }

    // Drawn outside the Scaffold so it overlays the whole screen; the count is taken from files as
    // it is now.
    if (confirmClear) {
        // Confirming clears and then lists again, so the screen shows whatever CaptureFiles.list
        // returns after the clear rather than assuming it is empty.
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("清空捕获文件") },
            text = { Text("删除全部 ${files.size} 个文件？") },
            confirmButton = {
                TextButton(onClick = {
                    CaptureFiles.clear(context)
                    files = CaptureFiles.list(context)
                    confirmClear = false
                }) { Text("清空") }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("取消") } },
        )
    }
}
