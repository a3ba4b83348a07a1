@file:JvmName("UploaderKt")

package net.galvevel.indpjsk.upload

internal fun tryParseUserId(url: String): String? {
    val pattern = Regex("""/user/(\d+)|suite/user/(\d+)""")
    val m = pattern.find(url)
    // Group 1 is tried first, then group 2. For example, "/user/42/home" gives "42".
    val raw = m?.groupValues?.get(1)?.takeIf { it.isNotEmpty() } ?: m?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }
    return raw?.takeIf { it.isNotEmpty() }
}
