/*
 * Links a captured URL and its saved file to their profile and step.
 */
package net.galvevel.indpjsk.data

import java.io.File

data class CaptureResult(
    val profile: CaptureProfile,
    val step: CaptureProfileStep,
    val url: String,
    val file: File
)
