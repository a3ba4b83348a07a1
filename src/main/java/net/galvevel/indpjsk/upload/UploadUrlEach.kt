/*
 * Keeps a separate optional URL for each data type and returns the one for "suite", "mysekai" or
 * "birthday"; any other type gives null.
 */
package net.galvevel.indpjsk.upload

data class UploadUrlEach(
    val suite: String?,
    val mysekai: String?,
    val birthday: String?,
) : UploadUrl {
    override fun getUrl(type: String): String? {
        return when (type) {
            "suite" -> suite
            "mysekai" -> mysekai
            "birthday" -> birthday
            else -> null
        }
    }
}
