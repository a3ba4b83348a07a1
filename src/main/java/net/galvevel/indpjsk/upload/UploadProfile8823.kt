/*
 * Builds requests for the UploadProfileType._8823 profile: one endpoint is resolved per data type
 * through UploadUrlGeneral, and preRequest sets a fixed script version header plus a user id
 * header when tryParseUserId finds one in the original URL.
 */
package net.galvevel.indpjsk.upload

import java.io.File
import java.net.HttpURLConnection

class UploadProfile8823(override val id: String) : UploadProfile {
    override val type = UploadProfileType._8823

    private val _uploadUrl = UploadUrlGeneral("https://api-8823.resona.cn/api/public/V1/upload")

    override fun getUploadUrl(type: String): String {
        return _uploadUrl.getUrl(type)
    }

    override fun preRequest(conn: HttpURLConnection, originalUrl: String, file: File) {
        conn.setRequestProperty("X-Script-Version", "0.3.0")
        tryParseUserId(originalUrl)?.let {
            conn.setRequestProperty("X-User-Id", it)
        }
    }

    override val extraInfo: Map<String, String> = emptyMap()

    override val helpText: String? = null
}
