/*
 * Stores the list of upload entries as one versioned JSON string in SettingsStore, and converts
 * between that JSON and the UploadProfile, UploadUrl and UploadMixin models. save encodes the
 * whole list, overwrites the stored string and then bumps the revision flow. load reads the string
 * back through decode, logs any failure and returns an empty list. Decoding is lenient: unreadable
 * items are skipped, names are trimmed, blank names are dropped, and missing fields fall back to
 * empty strings, empty collections or null.
 */
package net.galvevel.indpjsk.upload

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.galvevel.indpjsk.data.SettingsStore
import net.galvevel.indpjsk.vpn.VpnLog
import org.json.JSONArray
import org.json.JSONObject

object UploadStore {
    /**
     * Values written under the "mode" key; decodeUrl treats any other mode, or a missing one, as
     * general.
     */
    const val URL_MODE_GENERAL = "general"
    const val URL_MODE_EACH = "each"

    /**
     * Written into the root object by encode; decode does not read it back.
     */
    private const val VERSION = 1

    private const val KEY_VERSION = "version"
    private const val KEY_PROFILES = "profiles"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_PROFILE = "profile"
    private const val KEY_TYPE = "type"
    private const val KEY_ID = "id"
    private const val KEY_UPLOAD_CODE = "uploadCode"
    private const val KEY_UPLOAD_URL = "uploadUrl"
    private const val KEY_MODE = "mode"
    private const val KEY_URL = "url"
    private const val KEY_SUITE = "suite"
    private const val KEY_BIRTHDAY = "birthday"
    private const val KEY_MYSEKAI = "mysekai"
    private const val KEY_HEADERS = "headers"
    private const val KEY_MIXIN = "mixin"
    private const val KEY_HOSTS = "hosts"
    private const val KEY_NAME = "name"
    private const val KEY_STEPS = "steps"
    private const val KEY_TARGET = "target"
    private const val KEY_UPLOAD = "upload"
    private const val KEY_IGNORE = "ignore"

    /**
     * Starts at 0 in each process and goes up by one per save, so it signals changes rather than
     * counting stored edits.
     */
    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision.asStateFlow()

    /**
     * runCatching also covers malformed JSON, which makes the JSONObject constructor throw, so a
     * corrupt setting yields an empty list instead of a crash.
     */
    fun load(): List<UploadEntry> {
        return runCatching { decode(SettingsStore.uploadProfilesJson) }
            .onFailure { err -> VpnLog.error("上传配置读取失败: ${err.message}") }
            .getOrDefault(emptyList())
    }

    fun save(entries: List<UploadEntry>) {
        // The string is stored before the revision bump, so a collector that reacts to the new
        // revision and calls load sees the new data.
        SettingsStore.uploadProfilesJson = encode(entries)
        _revision.value += 1
    }

    /**
     * Keeps list order; each entry becomes {"enabled":…, "profile":{…}} inside the root's
     * "profiles" array.
     */
    fun encode(entries: List<UploadEntry>): String {
        val profiles = JSONArray()
        entries.forEach { entry ->
            val item = JSONObject()
            item.put(KEY_ENABLED, entry.enabled)
            item.put(KEY_PROFILE, encodeProfile(entry.profile))
            profiles.put(item)
        }
        return JSONObject().apply {
            put(KEY_VERSION, VERSION)
            put(KEY_PROFILES, profiles)
        }.toString()
    }

    /**
     * Throws on text that is not a JSON object, so callers other than load must catch. Items that
     * are not objects, or that have no "profile" object, are skipped silently. A missing "enabled"
     * decodes as false.
     */
    fun decode(raw: String): List<UploadEntry> {
        val root = JSONObject(raw)
        val profiles = root.optJSONArray(KEY_PROFILES) ?: JSONArray()
        val entries = mutableListOf<UploadEntry>()
        for (index in 0 until profiles.length()) {
            val item = profiles.optJSONObject(index) ?: continue
            val profileJson = item.optJSONObject(KEY_PROFILE) ?: continue
            val profile = decodeProfile(profileJson)
            if (profile == null) {
                // A missing or null type is logged as an empty string.
                val type = textOrNull(profileJson, KEY_TYPE).orEmpty()
                VpnLog.warn("跳过无法识别的上传配置: $type")
                continue
            }
            entries += UploadEntry(
                enabled = item.optBoolean(KEY_ENABLED, false),
                profile = profile
            )
        }
        return entries
    }

    /**
     * The type is written as the enum name, which decodeProfile matches exactly. Only custom
     * profiles carry a URL, headers and a mixin.
     */
    fun encodeProfile(profile: UploadProfile): JSONObject {
        return when (profile) {
            is UploadProfileHaruki ->
                JSONObject().put(KEY_TYPE, profile.type.name)
                    .put(KEY_ID, profile.id)
                    .put(KEY_UPLOAD_CODE, profile.uploadCode)

            is UploadProfileReasona ->
                JSONObject().put(KEY_TYPE, profile.type.name)
                    .put(KEY_ID, profile.id)
                    .put(KEY_UPLOAD_CODE, profile.uploadCode)

            is UploadProfile8823 ->
                JSONObject().put(KEY_TYPE, profile.type.name)
                    .put(KEY_ID, profile.id)

            is UploadProfileCustom ->
                JSONObject().put(KEY_TYPE, profile.type.name)
                    .put(KEY_ID, profile.id)
                    .put(KEY_UPLOAD_URL, encodeUrl(profile.uploadUrl))
                    .put(KEY_HEADERS, JSONObject(profile.customHeaders))
                    .apply {
                        // The key is left out rather than set to null, so decodeMixin receives
                        // null on the way back.
                        profile.mixin?.let { put(KEY_MIXIN, encodeMixin(it)) }
                    }
        }
    }

    fun decodeProfile(json: JSONObject): UploadProfile? {
        val id = textOrNull(json, KEY_ID).orEmpty()
        val type = textOrNull(json, KEY_TYPE)
        // Matching is case-sensitive; a missing, null or unknown type returns null, and decode
        // then skips the entry.
        val profileType = UploadProfileType.entries.find { it.name == type } ?: return null

        return when (profileType) {
            UploadProfileType.HARUKI -> UploadProfileHaruki(
                id = id,
                uploadCode = textOrNull(json, KEY_UPLOAD_CODE).orEmpty()
            )

            UploadProfileType.REASONA -> UploadProfileReasona(
                id = id,
                uploadCode = textOrNull(json, KEY_UPLOAD_CODE).orEmpty()
            )

            UploadProfileType._8823 -> UploadProfile8823(id = id)

            // A missing uploadUrl decodes as a general URL with an empty string, and missing
            // headers as an empty map.
            UploadProfileType.CUSTOM -> UploadProfileCustom(
                id = id,
                uploadUrl = decodeUrl(json.optJSONObject(KEY_UPLOAD_URL)),
                customHeaders = decodeHeaders(json.optJSONObject(KEY_HEADERS)),
                mixin = decodeMixin(json.optJSONObject(KEY_MIXIN))
            )
        }
    }

    /**
     * Blank text means no mixin. Otherwise invalid JSON throws to the caller, and a parsed object
     * with no usable content also returns null.
     */
    fun parseMixin(text: String): UploadMixin? {
        if (text.isBlank()) return null
        return decodeMixin(JSONObject(text))
    }

    /**
     * Each key is written only when it has content, so a mixin with no profiles and no upload
     * encodes as {}, which decodeMixin reads back as null.
     */
    fun encodeMixin(mixin: UploadMixin): JSONObject {
        return JSONObject().apply {
            if (mixin.profiles.isNotEmpty()) {
                val profiles = JSONArray()
                mixin.profiles.forEach { profile ->
                    val steps = JSONArray()
                    profile.steps.forEach { step ->
                        steps.put(
                            JSONObject()
                                .put(KEY_NAME, step.name)
                                .put(KEY_HOSTS, JSONArray(step.hosts))
                                .put(KEY_TARGET, step.target)
                        )
                    }
                    profiles.put(
                        JSONObject()
                            .put(KEY_NAME, profile.name)
                            .put(KEY_STEPS, steps)
                    )
                }
                put(KEY_PROFILES, profiles)
            }
            mixin.upload?.let { put(KEY_UPLOAD, encodeUpload(it)) }
        }
    }

    /**
     * Profile and step names, hosts and targets are trimmed. Unnamed profiles or steps and blank
     * hosts are dropped, and a missing target becomes "". A profile left with no valid steps is
     * still kept: {"profiles":[{"name":" a ","steps":[{"name":""}]}]} yields profile "a" with no
     * steps.
     */
    fun decodeMixin(json: JSONObject?): UploadMixin? {
        if (json == null) return null

        val profiles = buildList {
            val array = json.optJSONArray(KEY_PROFILES) ?: JSONArray()
            for (index in 0 until array.length()) {
                val profileJson = array.optJSONObject(index) ?: continue
                val name = textOrNull(profileJson, KEY_NAME).orEmpty().trim()
                if (name.isEmpty()) continue
                val steps = buildList {
                    val stepArray = profileJson.optJSONArray(KEY_STEPS) ?: JSONArray()
                    for (stepIndex in 0 until stepArray.length()) {
                        val stepJson = stepArray.optJSONObject(stepIndex) ?: continue
                        val stepName = textOrNull(stepJson, KEY_NAME).orEmpty().trim()
                        if (stepName.isEmpty()) continue
                        val hosts = buildList {
                            val hostArray = stepJson.optJSONArray(KEY_HOSTS) ?: JSONArray()
                            for (hostIndex in 0 until hostArray.length()) {
                                val host = textOrNull(hostArray, hostIndex).orEmpty().trim()
                                if (host.isNotEmpty()) add(host)
                            }
                        }
                        val target = textOrNull(stepJson, KEY_TARGET).orEmpty().trim()
                        add(UploadMixinStep(stepName, hosts, target))
                    }
                }
                add(UploadMixinProfile(name, steps))
            }
        }

        val upload = decodeUpload(json.optJSONObject(KEY_UPLOAD))

        // An object with nothing usable is treated the same as an absent one.
        if (profiles.isEmpty() && upload == null) return null
        return UploadMixin(profiles, upload)
    }

    /**
     * ignoreAll takes precedence and is written as the string "*". Entries without steps are
     * written as bare name strings, and entries with steps as {name, steps}. With neither, the
     * result is {}, which decodeUpload reads back as null.
     */
    private fun encodeUpload(upload: UploadMixinUpload): JSONObject {
        return JSONObject().apply {
            if (upload.ignoreAll) {
                put(KEY_IGNORE, "*")
            } else if (upload.ignore.isNotEmpty()) {
                val array = JSONArray()
                upload.ignore.forEach { p ->
                    if (p.steps.isEmpty()) {
                        array.put(p.name)
                    } else {
                        array.put(JSONObject().put(KEY_NAME, p.name).put(KEY_STEPS, JSONArray(p.steps)))
                    }
                }
                put(KEY_IGNORE, array)
            }
        }
    }

    private fun decodeUpload(json: JSONObject?): UploadMixinUpload? {
        if (json == null) return null

        // "ignore" may be "*", a single name string or an array; a missing value or any other type
        // gives null.
        return when (val ignoreValue = json.opt(KEY_IGNORE)) {
            is String -> when {
                ignoreValue == "*" -> UploadMixinUpload(ignoreAll = true)
                ignoreValue.isBlank() -> null
                else -> UploadMixinUpload(ignore = listOf(UploadIgnoreProfile(ignoreValue.trim())))
            }
            is JSONArray -> {
                // An array always produces an upload object, even when every item is dropped and
                // the list ends up empty.
                val profiles = buildList {
                    for (idx in 0 until ignoreValue.length()) {
                        val item = ignoreValue.opt(idx)
                        when (item) {
                            is String -> item.takeIf { it.isNotBlank() }?.let {
                                add(UploadIgnoreProfile(it.trim()))
                            }
                            is JSONObject -> {
                                val name = textOrNull(item, KEY_NAME).orEmpty().trim()
                                // This continue applies to the enclosing for loop, so an object
                                // without a name is skipped.
                                if (name.isEmpty()) continue
                                val steps = buildList {
                                    val stepArray = item.optJSONArray(KEY_STEPS) ?: JSONArray()
                                    for (s in 0 until stepArray.length()) {
                                        val st = textOrNull(stepArray, s).orEmpty().trim()
                                        if (st.isNotEmpty()) add(st)
                                    }
                                }
                                add(UploadIgnoreProfile(name, steps))
                            }
                        }
                    }
                }
                UploadMixinUpload(ignore = profiles)
            }
            else -> null
        }
    }

    /**
     * The each mode writes all three keys, storing JSON null for a missing URL so the keys stay
     * present.
     */
    private fun encodeUrl(url: UploadUrl): JSONObject {
        return when (url) {
            is UploadUrlGeneral ->
                JSONObject().put(KEY_MODE, URL_MODE_GENERAL)
                    .put(KEY_URL, url.url)

            is UploadUrlEach -> JSONObject().put(KEY_MODE, URL_MODE_EACH)
                .put(KEY_SUITE, url.suite ?: JSONObject.NULL)
                .put(KEY_MYSEKAI, url.mysekai ?: JSONObject.NULL)
                .put(KEY_BIRTHDAY, url.birthday ?: JSONObject.NULL)
        }
    }

    private fun decodeUrl(json: JSONObject?): UploadUrl {
        if (json == null) return UploadUrlGeneral("")
        // The mode is trimmed before comparison, so " each " selects per-type URLs.
        return if ((textOrNull(json, KEY_MODE)?.trim() ?: URL_MODE_GENERAL) == URL_MODE_EACH) {
            UploadUrlEach(
                suite = optUrlOrNull(json, KEY_SUITE),
                mysekai = optUrlOrNull(json, KEY_MYSEKAI),
                birthday = optUrlOrNull(json, KEY_BIRTHDAY)
            )
        } else {
            // A blank or literal "null" URL is stored as an empty string.
            val url = textOrNull(json, KEY_URL)?.trim().orEmpty()
            UploadUrlGeneral(if (url.isEmpty() || url.equals("null", ignoreCase = true)) "" else url)
        }
    }

    /**
     * Returns null for a key that is absent, JSON null, blank, or the text "null" in any case, so
     * " NULL " gives null; any other value is returned trimmed.
     */
    private fun optUrlOrNull(json: JSONObject, key: String): String? {
        val value = textOrNull(json, key)?.trim().orEmpty()
        if (value.isEmpty() || value.equals("null", ignoreCase = true)) return null
        return value
    }

    /**
     * Entries whose value is JSON null are dropped. Numbers and other values are kept as their
     * string form, and keys are not trimmed.
     */
    private fun decodeHeaders(json: JSONObject?): Map<String, String> {
        if (json == null) return emptyMap()
        return buildMap {
            json.keys().forEach { key ->
                val value = textOrNull(json, key) ?: return@forEach
                put(key, value)
            }
        }
    }

    /**
     * isNull is true for both a missing key and JSONObject.NULL, so a missing key or JSON null
     * gives null while an empty string stays "". optString turns non-string values into text.
     */
    private fun textOrNull(json: JSONObject, key: String): String? =
        if (json.isNull(key)) null else json.optString(key)

    private fun textOrNull(json: JSONArray, index: Int): String? =
        if (json.isNull(index)) null else json.optString(index)
}
