/*
 * Severities for log entries; native log levels map only to INFO, WARN or ERROR.
 */
package net.galvevel.indpjsk.vpn

enum class LogLevel { INFO, WARN, ERROR, SUCCESS }
