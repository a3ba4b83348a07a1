package net.galvevel.indpjsk.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.galvevel.indpjsk.data.AppEntry

// PLACEHOLDER, to be written (issue 6).
@Composable
fun AppSelectionScreen(
    selectedPackages: Set<String>,
    onToggle: (AppEntry) -> Unit,
    onBack: () -> Unit,
) {
    Text("apps")
}
