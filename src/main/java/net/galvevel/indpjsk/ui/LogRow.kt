package net.galvevel.indpjsk.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.galvevel.indpjsk.vpn.LogEntry

// PLACEHOLDER, to be written (issue 5).
@Composable
fun LogRow(entry: LogEntry) {
    Text(entry.message)
}
