/*
 * Reads a content Uri's text as UTF-8 on the IO dispatcher, then hands it to finishLoad with the
 * import state holders, or sets loadError on failure.
 */
package net.galvevel.indpjsk.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FilePickerReadTask(
    private val context: Context,
    private val uri: Uri,
    private val loadError: MutableState<String?>,
    private val importText: MutableState<String>,
    private val importError: MutableState<String?>,
    private val importDialog: MutableState<Boolean>,
    private val loading: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            withContext(Dispatchers.IO) {
                // A null stream becomes an error here, so fold sees every open or read failure.
                runCatching {
                    context.contentResolver.openInputStream(uri)
                        ?.bufferedReader(Charsets.UTF_8)
                        ?.use { it.readText() }
                        ?: error("无法打开文件")
                }
            }.fold(
                onSuccess = { text ->
                    finishLoad(loadError, importText, importError, importDialog, text)
                },
                onFailure = { error ->
                    loadError.value = "读取文件失败：${error.message}"
                }
            )
        } finally {
            // This runs even on cancellation or when finishLoad throws, so loading never stays
            // set.
            loading.value = false
        }
    }

}
