package net.galvevel.indpjsk.upload

/**
 * Extra capture profiles and upload rules that a custom upload entry brings.
 */
data class UploadMixin(
    val profiles: List<UploadMixinProfile>,
    val upload: UploadMixinUpload?,
)

data class UploadMixinProfile(
    val name: String,
    val steps: List<UploadMixinStep>,
)

/** target is a built-in kind ("suite", "mysekai", "birthday") or a path regex. */
data class UploadMixinStep(
    val name: String,
    val hosts: List<String>,
    val target: String,
)

/** A region (built-in profile id) whose uploads are ignored: all of them, or only these kinds. */
data class UploadIgnoreProfile(
    val name: String,
    val steps: List<String> = emptyList(),
)

data class UploadMixinUpload(
    val ignoreAll: Boolean = false,
    val ignore: List<UploadIgnoreProfile> = emptyList(),
) {
    /** Region names and kinds compare without case, as validate accepts them. */
    fun ignores(profileId: String, uploadType: String?): Boolean {
        if (ignoreAll) return true
        return ignore.any { p ->
            p.name.equals(profileId, ignoreCase = true) &&
                (p.steps.isEmpty() || p.steps.any { it.equals(uploadType, ignoreCase = true) })
        }
    }
}
