/*
 * Renders each index as a LazyItemScope extension, so an index outside items throws before LogRow
 * runs.
 */
package net.galvevel.indpjsk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import net.galvevel.indpjsk.vpn.LogEntry

/**
 * 日志列表的 itemContent：按索引取出条目并交给 LogRow 显示。
 */
internal class LogPanelItemContent(
    private val items: List<LogEntry>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val entry = items[index]
        LogRow(entry)
    }
}
