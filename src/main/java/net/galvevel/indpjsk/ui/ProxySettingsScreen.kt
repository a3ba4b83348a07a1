/*
 * Edits the upstream proxy switch and address, both bound to SettingsStore through asState, and
 * lists the packages chosen to stay out of the VPN. The package set belongs to the caller: this
 * screen only displays it, sends the set minus one package through onSelectionChange when a delete
 * button is tapped, and leaves adding to the app selection screen reached through
 * onOpenAppSelection.
 */
package net.galvevel.indpjsk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import net.galvevel.indpjsk.R
import net.galvevel.indpjsk.data.InstalledApps
import net.galvevel.indpjsk.data.SettingsStore
import net.galvevel.indpjsk.util.asState

@Composable
fun ProxySettingsScreen(
    selectedPackages: Set<String>,
    onSelectionChange: (Set<String>) -> Unit,
    onOpenAppSelection: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    var useProxy by SettingsStore::useProxy.asState()
    var upstreamProxy by SettingsStore::upstreamProxy.asState()

    Scaffold(topBar = { BackTopBar("代理设置", onBack) }) { padding ->
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                // The whole row toggles useProxy, and the Switch only draws it, so a tap on the
                // text works too.
                Row(
                    Modifier.fillMaxWidth().toggleable(useProxy, role = Role.Switch) { useProxy = it },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("使用上游代理", Modifier.weight(1f))
                    Switch(checked = useProxy, onCheckedChange = null)
                }
            }
            item {
                // Each keystroke is written through asState; the text is kept as typed, with no
                // host:port check on this screen.
                OutlinedTextField(
                    value = upstreamProxy,
                    onValueChange = { upstreamProxy = it },
                    label = { Text("代理地址") },
                    placeholder = { Text("host:port") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("不走 VPN 的应用", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                    TextButton(onClick = onOpenAppSelection) { Text("选择应用") }
                }
            }
            // An empty set shows a single note instead of rows.
            if (selectedPackages.isEmpty()) item { Text("未选择应用") }
            // Sorted so the rows keep alphabetical order whatever the set's iteration order;
            // package names are unique keys because they come from a set.
            items(selectedPackages.sorted(), key = { it }) { pkg ->
                val app = remember(pkg) { InstalledApps.get(context, pkg) }
                // InstalledApps.get is remembered per package; a null result makes the row show
                // the package name as label and AppRow's robot icon.
                AppRow(app?.icon, app?.label ?: pkg, pkg) {
                    // Only this package is removed; the row disappears once the caller passes the
                    // new set back.
                    IconButton(onClick = { onSelectionChange(selectedPackages - pkg) }) {
                        Icon(painterResource(R.drawable.delete_24px), contentDescription = "移除")
                    }
                }
            }
        }
    }
}
