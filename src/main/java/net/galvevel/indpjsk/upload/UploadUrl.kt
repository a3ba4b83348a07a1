/*
 * Abstraction for an upload destination that maps a data type name to a URL, or null.
 */
package net.galvevel.indpjsk.upload

sealed interface UploadUrl {
    fun getUrl(type: String): String?
}
