package net.galvevel.indpjsk.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// PLACEHOLDER, to be written (issue 7).
@Composable
fun UploadSettingsScreen(onBack: () -> Unit) {
    Text("upload")
}

// PLACEHOLDER, to be written (issue 7).
internal fun finishLoad(
    loadError: MutableState<String?>,
    importText: MutableState<String>,
    importError: MutableState<String?>,
    importDialog: MutableState<Boolean>,
    text: String,
) {
    importText.value = text
}
