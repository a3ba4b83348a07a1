/*
 * Wraps a mutable property reference as a Compose MutableState whose value reads and writes go
 * straight to the property, so the property stays the only storage.
 */
package net.galvevel.indpjsk.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlin.reflect.KMutableProperty0

@Composable
fun <T> KMutableProperty0<T>.asState(): MutableState<T> {
    // The remember call has no keys, so the wrapper made on first composition keeps pointing at
    // that first property.
    return remember {
        object : MutableState<T> {
            override var value: T
                get() = get()
                set(v) {
                    set(v)
                }

            override fun component1(): T = value
            override fun component2(): (T) -> Unit = { value = it }
        }
    }
}
