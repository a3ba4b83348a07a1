/*
 * Lists installed apps with a checkbox each so the user can mark packages. The screen holds no
 * selection of its own: it reads selectedPackages from the caller and reports each tap through
 * onToggle, so a checkbox flips only after the caller passes back an updated set. The app list is
 * loaded off the main thread and a spinner shows until it arrives. AppRow lays out icon, label and
 * package name with a caller-supplied end slot; the proxy settings screen reuses it with a delete
 * button.
 */
package net.galvevel.indpjsk.ui

import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.galvevel.indpjsk.R
import net.galvevel.indpjsk.data.AppEntry
import net.galvevel.indpjsk.data.InstalledApps

@Composable
fun AppSelectionScreen(
    selectedPackages: Set<String>,
    onToggle: (AppEntry) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // null means still loading; an empty list counts as loaded and shows an empty list, not the
    // spinner.
    var apps by remember { mutableStateOf<List<AppEntry>?>(null) }
    // Keyed on Unit, so the list loads once each time the screen enters composition; leaving and
    // coming back loads it again.
    LaunchedEffect(Unit) {
        apps = withContext(Dispatchers.IO) { InstalledApps.list(context) }
    }

    Scaffold(topBar = { BackTopBar("选择应用", onBack) }) { padding ->
        val list = apps
        if (list == null) {
            Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            LazyColumn(Modifier.padding(padding).fillMaxSize()) {
                // Package names key the rows, so each must appear once in the list; a repeated key
                // makes the lazy list throw.
                items(list, key = { it.packageName }) { app ->
                    val selected = app.packageName in selectedPackages
                    AppRow(
                        app.icon, app.label, app.packageName,
                        Modifier.toggleable(selected, role = Role.Checkbox) { onToggle(app) }.padding(horizontal = 16.dp),
                    ) {
                        // onCheckedChange is null so taps reach the row's toggleable, which covers
                        // the whole row; the checkbox only draws the state.
                        Checkbox(checked = selected, onCheckedChange = null)
                    }
                }
            }
        }
    }
}

/** An app's icon (the Android robot when unknown), label and package name, then [end]. */
@Composable
internal fun AppRow(
    icon: Drawable?,
    label: String,
    packageName: String,
    modifier: Modifier = Modifier,
    end: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Rebuilt only when icon changes; any exception from toBitmap at 96×96 becomes null
        // through runCatching, which falls through to the robot icon below.
        val bitmap = remember(icon) { icon?.let { runCatching { it.toBitmap(96, 96).asImageBitmap() }.getOrNull() } }
        if (bitmap != null) {
            Image(bitmap, contentDescription = null, modifier = Modifier.size(40.dp))
        } else {
            Icon(painterResource(R.drawable.ic_android_black_24dp), contentDescription = null, Modifier.size(40.dp))
        }
        // weight(1f) gives the text the width left after the icon and the end slot, so a long
        // label wraps instead of pushing end() out of the row.
        Column(Modifier.weight(1f)) {
            Text(label)
            Text(packageName, style = MaterialTheme.typography.bodySmall)
        }
        end()
    }
}
