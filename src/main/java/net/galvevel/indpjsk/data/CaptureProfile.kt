/*
 * Groups a named, identified list of capture steps into one profile.
 */
package net.galvevel.indpjsk.data

data class CaptureProfile(
    val id: String,
    val name: String,
    val steps: List<CaptureProfileStep>
)
