/*
 * Lists and empties the captures folder inside the app's private files directory.
 */
package net.galvevel.indpjsk.data

import android.content.Context
import java.io.File

object CaptureFiles {
    fun dir(context: Context): File = File(context.filesDir, "captures")

    fun list(context: Context): List<File> {
        val captureDir = dir(context)
        if (!captureDir.exists()) return emptyList()
        // Walks subfolders too, keeps only files, and puts the newest modification time first.
        return captureDir.walkTopDown()
            .filter { it.isFile }
            .sortedByDescending { it.lastModified() }
            .toList()
    }

    fun clear(context: Context) {
        val captureDir = dir(context)
        captureDir.deleteRecursively()
        // Recreates the folder so it exists, empty, after clearing.
        captureDir.mkdirs()
    }
}
