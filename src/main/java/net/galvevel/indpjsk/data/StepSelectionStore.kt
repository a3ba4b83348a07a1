/*
 * Stores per-profile step on/off flags as one JSON object in the "step_selection" preferences,
 * keyed "profileId/stepId". Every change loads the whole map, edits one entry and rewrites it all,
 * and missing entries count as enabled.
 */
package net.galvevel.indpjsk.data

import android.content.Context
import androidx.core.content.edit
import org.json.JSONObject

object StepSelectionStore {
    private const val PREFS = "step_selection"
    private const val KEY_JSON = "json"

    fun key(profileId: String, stepId: String): String = "$profileId/$stepId"

    fun loadAll(context: Context): MutableMap<String, Boolean> {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // No saved JSON, or JSON that fails to parse, yields an empty map, so every step reads as
        // enabled.
        val json = sp.getString(KEY_JSON, null) ?: return mutableMapOf()
        return runCatching {
            val obj = JSONObject(json)
            val m = mutableMapOf<String, Boolean>()
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // A value that is not a boolean falls back to true.
                m[k] = obj.optBoolean(k, true)
            }
            m
        }.getOrElse { mutableMapOf() }
    }

    fun isEnabled(all: Map<String, Boolean>, profileId: String, stepId: String): Boolean =
        all[key(profileId, stepId)] ?: true

    fun saveAll(context: Context, all: Map<String, Boolean>) {
        val obj = JSONObject()
        for ((k, v) in all) obj.put(k, v)
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        sp.edit { putString(KEY_JSON, obj.toString()) }
    }

    /**
     * For example, ("p1", "s1", false) adds "p1/s1" -> false to the loaded map, saves it and
     * returns it, so callers can refresh their copy.
     */
    fun setEnabled(context: Context, profileId: String, stepId: String, enabled: Boolean): MutableMap<String, Boolean> {
        val all = loadAll(context)
        all[key(profileId, stepId)] = enabled
        saveAll(context, all)
        return all
    }
}
