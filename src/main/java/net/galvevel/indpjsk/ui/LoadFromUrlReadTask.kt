/*
 * Reads a URL's body as UTF-8 text over HttpURLConnection, wrapping any failure in a Result.
 */
package net.galvevel.indpjsk.ui

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference

internal class LoadFromUrlReadTask(
    private val url: String,
    private val importConnection: AtomicReference<HttpURLConnection?>
) {
    fun read(): Result<String> = runCatching {
        val con = URL(url).openConnection() as HttpURLConnection
        // This is stored before any network I/O, so importConnection holds the connection while
        // the read runs.
        importConnection.set(con)

        con.instanceFollowRedirects = true
        con.connectTimeout = 15000
        con.readTimeout = 20000

        con.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }
}
