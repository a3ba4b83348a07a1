package net.galvevel.indpjsk.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// PLACEHOLDER, to be written (issue 5).
@Composable
fun IndPjskTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
