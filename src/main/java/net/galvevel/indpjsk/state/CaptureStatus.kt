/*
 * Two run states; the capture screen treats only RUNNING as running.
 */
package net.galvevel.indpjsk.state

enum class CaptureStatus { IDLE, RUNNING }
