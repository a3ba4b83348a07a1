/*
 * Shows the about page: the app name from resources, the build's version name with its version
 * code in brackets, a divider, then the readme text the caller passes in. Everything sits in one
 * column that scrolls under a top bar with a back arrow, so a long readme never needs its own
 * scroller.
 */
package net.galvevel.indpjsk.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.galvevel.indpjsk.BuildConfig
import net.galvevel.indpjsk.R

@Composable
fun AboutScreen(readme: String, onBack: () -> Unit) {
    Scaffold(topBar = { BackTopBar("关于", onBack) }) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge)
            // VERSION_NAME and VERSION_CODE come from the build configuration, so they change only
            // with a new build, never at run time.
            Text("版本 ${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）")
            HorizontalDivider(Modifier.padding(vertical = 12.dp))
            // readme is drawn as plain text, so any markup it contains shows as written rather
            // than rendered.
            Text(readme, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
