package net.galvevel.indpjsk.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.io.File

// PLACEHOLDER, to be written (issue 8).
@Composable
fun CapturedFilesScreen(onOpenFile: (File) -> Unit, onBack: () -> Unit) {
    Text("files")
}
