/*
 * Keeps a bounded in-memory log that other code observes through the logs StateFlow. Each level
 * helper stamps the current local time, appends an entry and keeps only the newest 800.
 */
package net.galvevel.indpjsk.vpn

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object VpnLog {
    private val timeFmt = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")

    private const val MAX = 800
    private val _logs = MutableStateFlow<List<LogEntry>>(emptyList())
    val logs: StateFlow<List<LogEntry>> = _logs.asStateFlow()

    fun info(msg: String) = append(LogLevel.INFO, msg)
    fun warn(msg: String) = append(LogLevel.WARN, msg)
    fun error(msg: String) = append(LogLevel.ERROR, msg)
    fun success(msg: String) = append(LogLevel.SUCCESS, msg)

    private fun append(level: LogLevel, msg: String) {
        val t = LocalTime.now().format(timeFmt)
        val e = LogEntry(t, level, msg)
        // The update call reruns the lambda if another append changed the list, so concurrent
        // appends are not lost; at 800 entries, adding one drops the oldest.
        _logs.update { (it + e).takeLast(MAX) }
    }

    /**
     * Collectors receive an empty list.
     */
    fun clear() { _logs.value = emptyList() }
}
