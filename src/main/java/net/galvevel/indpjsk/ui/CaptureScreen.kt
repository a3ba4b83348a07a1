package net.galvevel.indpjsk.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER, to be written (issue 5).
@Composable
fun CaptureScreen(
    viewModel: CaptureViewModel,
    onRequestStart: () -> Unit,
    onRequestStop: () -> Unit,
    onOpenProxySettings: () -> Unit,
    onOpenUploadSettings: () -> Unit,
    onOpenFiles: () -> Unit,
    onOpenAbout: () -> Unit,
) {
    Text("capture")
}
