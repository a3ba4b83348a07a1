/*
 * Main screen: picks a capture profile, toggles that profile's steps and the keep-running setting,
 * starts or stops capture, and shows the live VPN log. State comes from viewModel.uiState, and
 * start and stop are only requested through callbacks, so the status text and button change when
 * uiState changes, not at the tap. Step choices live in a local map loaded from StepSelectionStore
 * on entry and replaced by the map setEnabled returns on each toggle. The overflow menu leads to
 * the other screens, whose top bars use BackTopBar.
 */
package net.galvevel.indpjsk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import net.galvevel.indpjsk.R
import net.galvevel.indpjsk.data.SettingsStore
import net.galvevel.indpjsk.data.StepSelectionStore
import net.galvevel.indpjsk.state.CaptureStatus
import net.galvevel.indpjsk.util.asState
import net.galvevel.indpjsk.vpn.VpnLog

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CaptureScreen(
    viewModel: CaptureViewModel,
    onRequestStart: () -> Unit,
    onRequestStop: () -> Unit,
    onOpenProxySettings: () -> Unit,
    onOpenUploadSettings: () -> Unit,
    onOpenFiles: () -> Unit,
    onOpenAbout: () -> Unit,
) {
    val context = LocalContext.current
    // collectAsState follows uiState while the screen is composed; each new value recomposes it.
    val state by viewModel.uiState.collectAsState()
    val running = state.status == CaptureStatus.RUNNING
    // Read and written through asState on SettingsStore's continueRun property reference, so a
    // toggle below writes the setting directly.
    var continueRun by SettingsStore::continueRun.asState()
    // Loaded once when the screen enters composition; afterwards only the map returned by
    // setEnabled replaces it, so store changes made elsewhere while the screen is open do not show
    // here.
    var selection by remember { mutableStateOf(StepSelectionStore.loadAll(context).toMap()) }
    var menuOpen by remember { mutableStateOf(false) }
    var profileMenuOpen by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    Box {
                        IconButton(onClick = { menuOpen = true }) {
                            Icon(painterResource(R.drawable.more_vert_24px), contentDescription = "更多")
                        }
                        // Each item closes the menu before calling its callback, so the menu is
                        // not still open when the user returns.
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            listOf(
                                "代理设置" to onOpenProxySettings,
                                "上传设置" to onOpenUploadSettings,
                                "捕获文件" to onOpenFiles,
                                "关于" to onOpenAbout,
                            ).forEach { (label, open) ->
                                DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen = false; open() })
                            }
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("抓包配置", Modifier.weight(1f))
                Box {
                    OutlinedButton(onClick = { profileMenuOpen = true }) {
                        // With no selected profile the button shows empty text and the step list
                        // below is skipped.
                        Text(state.selectedProfile?.name ?: "")
                        Icon(painterResource(R.drawable.arrow_drop_down_24px), contentDescription = "选择配置")
                    }
                    DropdownMenu(expanded = profileMenuOpen, onDismissRequest = { profileMenuOpen = false }) {
                        // Selecting only asks the view model; the button text changes once uiState
                        // carries the new profile.
                        state.profiles.forEach { profile ->
                            DropdownMenuItem(
                                text = { Text(profile.name) },
                                onClick = { profileMenuOpen = false; viewModel.selectProfile(profile) },
                            )
                        }
                    }
                }
            }
            state.selectedProfile?.let { profile ->
                profile.steps.forEach { step ->
                    val enabled = StepSelectionStore.isEnabled(selection, profile.id, step.id)
                    ToggleRow(enabled, {
                        // setEnabled stores the change and returns the map assigned here; the
                        // reassignment is what recomposes the rows with the new value.
                        selection = StepSelectionStore.setEnabled(context, profile.id, step.id, it)
                    }) {
                        Checkbox(checked = enabled, onCheckedChange = null)
                        Text(step.name)
                    }
                }
            }
            // Each toggle writes continueRun at once; nothing waits for a start.
            ToggleRow(continueRun, { continueRun = it }) {
                Text("全部步骤完成后继续抓包", Modifier.weight(1f))
                Switch(checked = continueRun, onCheckedChange = null)
            }
            Text(if (running) "状态：运行中" else "状态：未运行")
            state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            state.lastCapturedFile?.let { Text("最近捕获：${it.name}") }
            // One button both starts and stops: its action, icon and label all switch on running,
            // which comes from uiState.
            Button(
                onClick = if (running) onRequestStop else onRequestStart,
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            ) {
                Icon(
                    painterResource(if (running) R.drawable.stop_24px else R.drawable.play_arrow_24px),
                    contentDescription = null,
                )
                Spacer(Modifier.width(8.dp))
                Text(if (running) "停止抓包" else "开始抓包")
            }
            // weight(1f) gives the log panel the height left below the controls, so it scrolls
            // within that space instead of stretching the column.
            LogPanel(Modifier.weight(1f).fillMaxWidth().padding(bottom = 16.dp))
        }
    }
}

/**
 * The whole row is a single toggleable, so a tap anywhere flips the value; children such as
 * Checkbox and Switch get onCheckedChange = null and only draw it.
 */
@Composable
private fun ToggleRow(checked: Boolean, onChange: (Boolean) -> Unit, content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** VpnLog's entries, following the newest one. Keys are the entries' indices. */
@Composable
private fun LogPanel(modifier: Modifier) {
    // A plain value, not a delegate: the list's count, keys and content must come from one list.
    val logs = VpnLog.logs.collectAsState().value
    val listState = rememberLazyListState()
    // Keyed on the size, so it runs whenever entries are added or removed and jumps to the last
    // one; a new list of the same size does not scroll.
    LaunchedEffect(logs.size) {
        if (logs.isNotEmpty()) listState.scrollToItem(logs.lastIndex)
    }
    Surface(modifier, color = MaterialTheme.colorScheme.surfaceVariant, shape = MaterialTheme.shapes.small) {
        // The key, content type and item content are each remembered on logs, so a new list
        // replaces all three together and they stay matched to logs.size passed to items below.
        val key = remember(logs) { LogPanelKeyAdapter({ it as Int }, logs.indices.toList()) }
        // LogPanelDefaultContentType returns null for every item, so all rows share one content
        // type.
        val contentType = remember(logs) { LogPanelContentTypeAdapter(LogPanelDefaultContentType(), logs) }
        val content = remember(logs) { LogPanelItemContent(logs) }
        LazyColumn(Modifier.padding(8.dp), state = listState) {
            // Each row is drawn by the remembered content for its index, from the same logs list
            // the count came from.
            items(logs.size, key, contentType) { index -> with(content) { invoke(index) } }
        }
    }
}

/** Top bar of the screens below the capture screen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BackTopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    // actions defaults to empty, so screens without extra buttons pass only the title and onBack.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(painterResource(R.drawable.arrow_back_24px), contentDescription = "返回")
            }
        },
        actions = actions,
    )
}
