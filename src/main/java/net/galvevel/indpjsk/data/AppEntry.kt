/*
 * Holds one installed app's package name, display label and icon.
 */
package net.galvevel.indpjsk.data

import android.graphics.drawable.Drawable

data class AppEntry(
    val packageName: String,
    val label: String,
    val icon: Drawable
)
