package net.galvevel.indpjsk.upload

import java.io.File
import java.net.HttpURLConnection

/**
 * One upload destination: where each kind of capture goes and what every chunk request carries.
 */
sealed interface UploadProfile {
    val id: String
    val type: UploadProfileType

    /** Null when this destination takes no upload of that kind. */
    fun getUploadUrl(type: String): String?

    /** Runs on each chunk request before its body is written. */
    fun preRequest(conn: HttpURLConnection, originalUrl: String, file: File)

    /** Label to value rows shown under the upload code. */
    val extraInfo: Map<String, String>

    /** Markdown-style hint on where to get the upload code, if any. */
    val helpText: String?
}
