/*
 * Backs a user-defined profile: getUploadUrl delegates entirely to the supplied UploadUrl, and
 * preRequest copies every entry of customHeaders onto the connection after substituting
 * placeholder values with request data.
 */
package net.galvevel.indpjsk.upload

import java.io.File
import java.net.HttpURLConnection

class UploadProfileCustom(
    override val id: String,
    val uploadUrl: UploadUrl,
    val customHeaders: Map<String, String>,
    val mixin: UploadMixin? = null
) : UploadProfile {
    override val type = UploadProfileType.CUSTOM

    override fun getUploadUrl(type: String): String? {
        return this.uploadUrl.getUrl(type)
    }

    override fun preRequest(conn: HttpURLConnection, originalUrl: String, file: File) {
        // Placeholder values are replaced with request data; a header is skipped when no user id can be parsed
        for ((name, value) in customHeaders) {
            // Only a value that equals a placeholder exactly is substituted, so "id=$user_id" is
            // sent unchanged; of these branches, only the user id one can yield null.
            val real = when (value) {
                "\$user_id" -> tryParseUserId(originalUrl)
                "\$original_url" -> originalUrl
                "\$file_name" -> file.name
                else -> value
            } ?: continue
            conn.setRequestProperty(name, real)
        }
    }

    override val helpText: String? = null
    override val extraInfo: Map<String, String> = mapOf()
}
