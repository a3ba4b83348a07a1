package net.galvevel.indpjsk.upload

/**
 * Every upload type goes to the one URL.
 */
data class UploadUrlGeneral(val url: String) : UploadUrl {
    override fun getUrl(type: String): String = url
}
