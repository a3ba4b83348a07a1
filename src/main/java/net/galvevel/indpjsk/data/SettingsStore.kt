/*
 * Holds app settings as delegated properties, each backed by PrefProperty on the private
 * "settings" preferences file and keyed by its property name.
 */
package net.galvevel.indpjsk.data

import android.content.Context
import android.content.SharedPreferences
import kotlin.reflect.KClass
import net.galvevel.indpjsk.App

object SettingsStore {
    private fun prefs(): SharedPreferences = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * T::class passes the non-null class, so String? takes the String branch with default "".
     */
    private inline fun <reified T : Any?> pref(
        defaultValue: T? = null,
        key: String? = null
    ): PrefProperty<T> {
        return PrefProperty(
            T::class as KClass<out Any>,
            defaultValue, key
        ) { prefs() }
    }

    var uploadProfilesJson: String by pref("{}")

    var upstreamProxy: String by pref()

    var useProxy: Boolean by pref()

    var bypassPackages: Set<String> by pref()

    var selectedProfileId: String? by pref<String?>()

    var continueRun: Boolean by pref()
}
