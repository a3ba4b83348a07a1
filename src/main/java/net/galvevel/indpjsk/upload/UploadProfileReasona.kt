/*
 * Passes the upload code as a jwt query parameter and picks among three endpoints through
 * UploadUrlEach, while preRequest adds a version header and an optional user id header. Each read
 * of extraInfo decodes the code's JWT payload again to show selected claims as label/value pairs.
 */
package net.galvevel.indpjsk.upload

import java.io.File
import java.net.HttpURLConnection
import java.util.Base64
import org.json.JSONObject

class UploadProfileReasona(override val id: String, val uploadCode: String) : UploadProfile {
    companion object {
        private const val API_BASE = "https://api.resona.cn/scripts/"
    }

    override val type = UploadProfileType.REASONA

    override val helpText: String = "在 [Reasona 工具箱](https://web.resona.cn/tools/upload) 的 Haruki Proxy 里复制 token"
    private val _uploadUrl =
        UploadUrlEach(
            "$API_BASE/suite/upload?jwt=$uploadCode", "$API_BASE/mysekai/upload?jwt=$uploadCode",
            "$API_BASE/mysekai_birthday_party/upload?jwt=$uploadCode"
        )

    override fun getUploadUrl(type: String): String? {
        return _uploadUrl.getUrl(type)
    }

    override fun preRequest(conn: HttpURLConnection, originalUrl: String, file: File) {
        conn.setRequestProperty("X-Script-Version", "0.4.2")
        tryParseUserId(originalUrl)?.let {
            conn.setRequestProperty("X-User-Id", it)
        }
    }

    // Decodes the payload segment of the upload code as a JWT; null if it isn't one
    private fun parseJwt(): JSONObject? {
        // A JWT has header, payload and signature parts; only the payload is needed, so fewer than
        // two dot-separated parts means null.
        val segments = uploadCode.split(".")
        if (segments.size < 2) return null

        val payloadJson = try {
            // Uses the URL-safe alphabet that JWT segments use; padding is optional, and malformed
            // input throws IllegalArgumentException, which yields null.
            val bytes = Base64.getUrlDecoder().decode(segments[1])
            String(bytes, Charsets.UTF_8)
        } catch (_: IllegalArgumentException) {
            return null
        }

        // Invalid JSON, or JSON that is not an object, also yields null instead of throwing.
        return runCatching { JSONObject(payloadJson) }.getOrNull()
    }

    override val extraInfo: Map<String, String>
        get() {
            val payload = parseJwt() ?: return emptyMap()
            val out = linkedMapOf<String, String>()

            // Claims that are missing or explicitly JSON null are skipped; a numeric qqnum such as
            // 12345 is shown as "12345".
            if (payload.has("qqnum") && !payload.isNull("qqnum")) out["QQ 号"] = payload.optString("qqnum")
            // optBoolean gives false for a value it cannot read as a boolean, so such a claim is
            // displayed as "false".
            if (payload.has("sync_8823") && !payload.isNull("sync_8823")) out["同步给 8823"] =
                payload.optBoolean("sync_8823").toString()

            return out
        }
}
