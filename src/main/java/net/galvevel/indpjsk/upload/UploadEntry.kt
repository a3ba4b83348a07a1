/*
 * Pairs an upload profile with whether uploads to it are switched on.
 */
package net.galvevel.indpjsk.upload

data class UploadEntry(
    val enabled: Boolean,
    val profile: UploadProfile,
)
