/*
 * Sends uploads for the UploadProfileHaruki profile: the upload code is built into one URL path
 * used for every data type, so getUploadUrl ignores its argument, and preRequest repeats the code
 * in a header next to a fixed script version.
 */
package net.galvevel.indpjsk.upload

import java.io.File
import java.net.HttpURLConnection

class UploadProfileHaruki(override val id: String, val uploadCode: String) : UploadProfile {
    override val helpText = "在 [Haruki 工具箱](https://haruki.seiunx.com/upload-data) 的「iOS模块」里复制上传码。"
    override val type = UploadProfileType.HARUKI

    companion object {
        private const val API_BASE = "https://toolbox-api-direct.haruki.seiunx.com/ios/script"
    }

    override fun getUploadUrl(type: String): String {
        return "$API_BASE/$uploadCode/upload"
    }

    override fun preRequest(conn: HttpURLConnection, originalUrl: String, file: File) {
        conn.setRequestProperty("X-Script-Version", "1.0.1")
        conn.setRequestProperty("X-Upload-Code", uploadCode)
    }

    override val extraInfo: Map<String, String>
        get() = emptyMap()
}
