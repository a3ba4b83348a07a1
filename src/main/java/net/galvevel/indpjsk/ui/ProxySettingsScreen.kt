package net.galvevel.indpjsk.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER, to be written (issue 6).
@Composable
fun ProxySettingsScreen(
    selectedPackages: Set<String>,
    onSelectionChange: (Set<String>) -> Unit,
    onOpenAppSelection: () -> Unit,
    onBack: () -> Unit,
) {
    Text("proxy")
}
