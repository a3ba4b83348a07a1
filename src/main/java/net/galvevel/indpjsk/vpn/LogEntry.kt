/*
 * Holds one log line: preformatted time text, its severity and the message.
 */
package net.galvevel.indpjsk.vpn

data class LogEntry(
    val time: String,
    val level: LogLevel,
    val message: String,
)
