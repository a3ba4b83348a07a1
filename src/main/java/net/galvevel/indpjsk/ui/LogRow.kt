/*
 * Draws one log entry as a row of time, level name and message in small monospace text. The level
 * picks the colour of both the level name and the message, while the time always uses the muted
 * variant colour.
 */
package net.galvevel.indpjsk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.galvevel.indpjsk.vpn.LogEntry
import net.galvevel.indpjsk.vpn.LogLevel

/** One log line: time, level in its colour, message. */
@Composable
fun LogRow(entry: LogEntry) {
    // The when covers all four levels with no else, so a new LogLevel value will not compile here
    // until it gets a colour.
    val color = when (entry.level) {
        LogLevel.INFO -> MaterialTheme.colorScheme.onSurface
        LogLevel.WARN -> Color(0xFFE65100)
        LogLevel.ERROR -> MaterialTheme.colorScheme.error
        LogLevel.SUCCESS -> Color(0xFF2E7D32)
    }
    // Monospace gives every time stamp the same width, so messages line up better from row to row.
    val style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(entry.time, style = style, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(entry.level.name, style = style, color = color, fontWeight = FontWeight.Bold)
        Text(entry.message, style = style, color = color)
    }
}
