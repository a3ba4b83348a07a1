/*
 * Describes one capture step: target hosts, path, output file name, an after-capture action that
 * does nothing by default, and upload settings.
 */
package net.galvevel.indpjsk.data

data class CaptureProfileStep(
    val id: String,
    val name: String,
    val hosts: List<String>,
    val path: String,
    val fileName: String,
    var postAction: suspend (CaptureResult) -> Unit = {},
    val uploadType: String? = null,
    val explicitUploadIds: Set<String> = emptySet()
)
