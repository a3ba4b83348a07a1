/*
 * Adapts an item-based content-type function to indices by looking up each index in items.
 */
package net.galvevel.indpjsk.ui

internal class LogPanelContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
