/*
 * Turns an item-key function into an index-based one whose keys are never null.
 */
package net.galvevel.indpjsk.ui

internal class LogPanelKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
