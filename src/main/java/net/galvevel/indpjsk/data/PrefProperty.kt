/*
 * Backs a Kotlin delegated property with a SharedPreferences entry and a Compose MutableState.
 * provideDelegate resolves the key and loads the stored value into the state once. Reads come from
 * that state, and writes update the state before writing the entry with apply. The key and state
 * are cached per instance, so one instance serves one property.
 */
package net.galvevel.indpjsk.data

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/**
 * clazz picks the storage branch; a non-null customDefault wins over the per-type zero value.
 */
class PrefProperty<T>(
    private val clazz: KClass<out Any>, private val customDefault: T? = null,
    private val customKey: String? = null,
    private val prefs: () -> SharedPreferences,
) : ReadWriteProperty<Any?, T> {

    private var resolvedKey: String? = null

    /**
     * Null until the first load; after that, every get and set goes through this one state, so
     * Compose readers see changes made by setValue.
     */
    private var internalState: MutableState<T>? = null

    private fun getKey(property: KProperty<*>): String {
        if (resolvedKey != null) return resolvedKey!!
        val key = customKey ?: property.name
        resolvedKey = key
        return key
    }

    /**
     * For example, pref("{}") returns "{}", a Boolean without a default gets false, and an
     * unlisted class throws.
     */
    private fun getDefault(): T {
        if (customDefault != null) return customDefault
        return when {
            clazz == String::class -> "" as T
            clazz == Boolean::class -> false as T
            clazz == Int::class -> 0 as T
            clazz == Long::class -> 0L as T
            clazz == Float::class -> 0f as T
            clazz == Double::class -> 0.0 as T
            Set::class.java.isAssignableFrom(clazz.java) -> emptySet<Any>() as T
            else -> throw IllegalArgumentException("Unsupported type: ${clazz.simpleName}")
        }
    }

    private fun getOrCreateState(property: KProperty<*>): MutableState<T> {
        if (internalState != null) return internalState!!

        val key = getKey(property)
        val prefs = prefs()
        val initialValue = getDefault()

        val loadedValue = when {
            clazz == String::class -> prefs.getString(key, initialValue as String)
            clazz == Boolean::class -> prefs.getBoolean(key, initialValue as Boolean)
            clazz == Int::class -> prefs.getInt(key, initialValue as Int)
            clazz == Long::class -> prefs.getLong(key, initialValue as Long)
            clazz == Float::class -> prefs.getFloat(key, initialValue as Float)
            // The returned set is copied with toSet, so the state does not keep the instance
            // SharedPreferences handed back.
            Set::class.java.isAssignableFrom(clazz.java) -> prefs
                .getStringSet(key, initialValue as? Set<String>)
                ?.toSet() ?: emptySet<String>()

            // Types without a stored form keep their default
            else -> initialValue
        } as T

        internalState = mutableStateOf(loadedValue)
        return internalState!!
    }

    @Suppress("UNCHECKED_CAST")
    private fun saveToSp(value: T) {
        // provideDelegate or getKey sets the key before any save, because setValue loads the state
        // first.
        val key = resolvedKey ?: throw IllegalStateException("Property has not been initialized yet")
        val edit = prefs().edit()

        // Values of any other type, including null, write nothing, though apply still runs.
        when (value) {
            is String -> edit.putString(key, value)
            is Boolean -> edit.putBoolean(key, value)
            is Int -> edit.putInt(key, value)
            is Long -> edit.putLong(key, value)
            is Float -> edit.putFloat(key, value)
            is Set<*> -> edit.putStringSet(key, (value as Set<String>).toHashSet())
        }
        edit.apply()
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return getOrCreateState(property).value
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // The state changes before the write, so reads see the new value even if saving throws.
        getOrCreateState(property).value = value
        saveToSp(value)
    }

    operator fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): PrefProperty<T> {
        this.resolvedKey = customKey ?: property.name
        // 提前创建状态，首次读取时无需再访问 SharedPreferences
        getOrCreateState(property)
        return this
    }
}
