/*
 * Picks a dark or light Material 3 colour scheme from the system setting and wraps the given
 * content in it.
 */
package net.galvevel.indpjsk.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import net.galvevel.indpjsk.R

/**
 * Material 3 theme built from the app's colour resources; follows the system dark mode.
 */
@Composable
fun IndPjskTheme(content: @Composable () -> Unit) {
    // Dark mode uses the lighter 200 shades with black on them, and the light branch uses 500 and
    // 700 shades with white. Only the light branch sets tertiary, so dark mode keeps the scheme's
    // default tertiary.
    val colors = if (isSystemInDarkTheme()) {
        darkColorScheme(
            primary = colorResource(R.color.purple_200),
            onPrimary = colorResource(R.color.black),
            secondary = colorResource(R.color.teal_200),
            onSecondary = colorResource(R.color.black),
        )
    } else {
        lightColorScheme(
            primary = colorResource(R.color.purple_500),
            onPrimary = colorResource(R.color.white),
            secondary = colorResource(R.color.teal_700),
            onSecondary = colorResource(R.color.white),
            tertiary = colorResource(R.color.purple_700),
        )
    }
    MaterialTheme(colorScheme = colors, content = content)
}
