package net.galvevel.indpjsk.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER, to be written (issue 8).
@Composable
fun AboutScreen(readme: String, onBack: () -> Unit) {
    Text(readme)
}
