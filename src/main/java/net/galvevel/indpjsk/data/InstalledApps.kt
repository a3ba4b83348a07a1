/*
 * Builds AppEntry values from the package manager, for every installed app or for one package
 * name.
 */
package net.galvevel.indpjsk.data

import android.content.Context

object InstalledApps {
    fun list(context: Context): List<AppEntry> {
        val pm = context.packageManager
        // Dedupes by package name, then sorts by lowercase label, so "apple" comes before
        // "Banana".
        return pm.getInstalledApplications(0)
            .asSequence()
            .mapNotNull {
                // An app whose label or icon lookup throws is dropped, so the rest of the list
                // still loads.
                runCatching {
                    AppEntry(
                        packageName = it.packageName,
                        label = pm.getApplicationLabel(it).toString(),
                        icon = pm.getApplicationIcon(it)
                    )
                }.getOrNull()
            }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }
            .toList()
    }

    fun get(context: Context, packageName: String): AppEntry? {
        // Returns null when the package is not installed or any lookup throws.
        return runCatching {
            val pm = context.packageManager
            val info = pm.getApplicationInfo(packageName, 0)
            AppEntry(
                packageName = packageName,
                label = pm.getApplicationLabel(info).toString(),
                icon = pm.getApplicationIcon(info)
            )
        }.getOrNull()
    }
}
