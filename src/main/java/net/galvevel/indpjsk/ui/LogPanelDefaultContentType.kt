/*
 * Returning null for all items gives every entry the same content type.
 */
package net.galvevel.indpjsk.ui

/**
 * 默认提供者，对任何条目都返回 null。
 */
internal class LogPanelDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
