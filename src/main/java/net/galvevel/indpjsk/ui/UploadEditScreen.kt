/*
 * Edits one upload entry. A chip per UploadProfileType picks the type; code types take an upload
 * code, while custom takes one URL or three per-kind URLs, headers and an optional mixin JSON.
 * Fields are seeded once from target.initial and live in local state until save builds the profile
 * and passes the entry to onSave. A mixin can come from pasted text, a picked file or a URL
 * download, and can be exported as indented JSON. File reads and downloads run in a coroutine
 * whose job, together with the connection reference, lets the cancel button stop them.
 */
package net.galvevel.indpjsk.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.galvevel.indpjsk.data.MixinProfiles
import net.galvevel.indpjsk.upload.UploadEntry
import net.galvevel.indpjsk.upload.UploadMixin
import net.galvevel.indpjsk.upload.UploadProfile
import net.galvevel.indpjsk.upload.UploadProfile8823
import net.galvevel.indpjsk.upload.UploadProfileCustom
import net.galvevel.indpjsk.upload.UploadProfileHaruki
import net.galvevel.indpjsk.upload.UploadProfileReasona
import net.galvevel.indpjsk.upload.UploadProfileType
import net.galvevel.indpjsk.upload.UploadStore
import net.galvevel.indpjsk.upload.UploadUrlEach
import net.galvevel.indpjsk.upload.UploadUrlGeneral

/**
 * Edit form of one upload entry; a new entry gets a short random id, which explicit upload ids
 * of mixin steps refer to.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun UploadEditScreen(target: UploadEditTarget, onSave: (UploadEntry) -> Unit, onBack: () -> Unit) {
    val s = ComposableSingletonsUploadSettingsScreen
    val initial = target.initial?.profile
    val custom = initial as? UploadProfileCustom
    val eachUrl = custom?.uploadUrl as? UploadUrlEach
    // Remembered so the id stays fixed across recompositions; an edited entry keeps its own id,
    // while a new one takes the first eight characters of a random UUID.
    val id = remember { initial?.id ?: UUID.randomUUID().toString().take(8) }
    var type by remember { mutableStateOf(initial?.type ?: UploadProfileType.HARUKI) }
    // Only Haruki and Reasona profiles carry an upload code; any other initial type starts this
    // field empty.
    var code by remember {
        mutableStateOf((initial as? UploadProfileHaruki)?.uploadCode ?: (initial as? UploadProfileReasona)?.uploadCode ?: "")
    }
    // Per-kind mode starts on only when the initial custom profile used UploadUrlEach.
    var each by remember { mutableStateOf(eachUrl != null) }
    var url by remember { mutableStateOf((custom?.uploadUrl as? UploadUrlGeneral)?.url ?: "") }
    // Three slots in the fixed order suite, mysekai, birthday, matching the labels below and the
    // UploadUrlEach argument order in save; a missing URL becomes an empty string.
    val kindUrls = remember { listOf(eachUrl?.suite, eachUrl?.mysekai, eachUrl?.birthday).map { it ?: "" }.toMutableStateList() }
    // Headers become an ordered list of name–value pairs so rows can be edited and removed by
    // index.
    val headers = remember { custom?.customHeaders?.toList().orEmpty().toMutableStateList() }
    // An existing mixin is shown re-encoded with toString(2); no mixin leaves the field empty.
    var mixinText by remember { mutableStateOf(custom?.mixin?.let { UploadStore.encodeMixin(it).toString(2) } ?: "") }
    var mixinError by remember { mutableStateOf<String?>(null) }

    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // These stay MutableState objects rather than delegates so they can be handed to finishLoad
    // and the read tasks, which set them from outside this function.
    val importDialog = remember { mutableStateOf(false) }
    val importText = remember { mutableStateOf("") }
    val importError = remember { mutableStateOf<String?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    // Handed to the URL read; the cancel button disconnects whatever it holds, and it is cleared
    // when the download ends.
    val connection = remember { AtomicReference<HttpURLConnection?>(null) }
    var job by remember { mutableStateOf<Job?>(null) }
    var chooser by remember { mutableStateOf(false) }
    var urlDialog by remember { mutableStateOf(false) }
    var importUrl by remember { mutableStateOf("") }
    var exportText by remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            loading.value = true
            // Kept in job so the loading dialog's cancel button can stop the file read as well.
            job = scope.launch {
                FilePickerReadTask(context, uri, loadError, importText, importError, importDialog, loading).run()
            }
        }
    }

    /** The Haruki or Reasona profile of the typed code; null for the types without one. */
    fun codeProfile(): UploadProfile? = when (type) {
        // Both code types trim the code, so the field keeps what was typed but the profile gets it
        // without surrounding spaces.
        UploadProfileType.HARUKI -> UploadProfileHaruki(id, code.trim())
        UploadProfileType.REASONA -> UploadProfileReasona(id, code.trim())
        else -> null
    }

    // Builds the profile for the current type and hands the entry to onSave; when the mixin text
    // fails checkedMixin it sets mixinError and returns without calling onSave.
    fun save() {
        // Code types come from codeProfile first, 8823 needs only the id, and any other type
        // builds a custom profile. In per-kind mode blank slots become null, so "a", " ", "" gives
        // UploadUrlEach("a", null, null); headers with a blank name are dropped and names trimmed,
        // values kept as typed, and with associate a later duplicate name overwrites an earlier
        // one.
        val profile = codeProfile() ?: when (type) {
            UploadProfileType._8823 -> UploadProfile8823(id)
            else -> UploadProfileCustom(
                id,
                if (each) kindUrls.map { it.trim().ifEmpty { null } }.let { (a, b, c) -> UploadUrlEach(a, b, c) }
                else UploadUrlGeneral(url.trim()),
                headers.filter { it.first.isNotBlank() }.associate { it.first.trim() to it.second },
                checkedMixin(mixinText).getOrElse { mixinError = it.message; return },
            )
        }
        // Editing keeps the entry's enabled flag; a new entry starts enabled.
        onSave(UploadEntry(target.initial?.enabled ?: true, profile))
    }

    // System back calls onBack, the same as the arrow; nothing is saved on the way out.
    BackHandler(onBack = onBack)
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(if (target.index == null) "添加上传配置" else "编辑上传配置") },
            navigationIcon = { IconButton(onClick = onBack, content = s.editBackIcon) },
            actions = { TextButton(onClick = ::save, content = s.saveButtonText) },
        )
    }) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Picking a chip only changes type; the other fields keep their values, so
                // switching back shows what was typed before.
                UploadProfileType.entries.forEach { t -> FilterChip(type == t, { type = t }, { Text(t.displayName) }) }
            }
            // codeProfile is null for other types, so the code field, help text and extra info
            // appear only for Haruki and Reasona.
            codeProfile()?.let { p ->
                OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("上传码") }, singleLine = true)
                // Help text may contain Markdown links, which linkified turns into tappable URLs.
                p.helpText?.let { Text(linkified(it), style = MaterialTheme.typography.bodySmall) }
                p.extraInfo.forEach { (k, v) ->
                    Row { Text(k, Modifier.weight(1f)); Text(v) }
                }
            }
            // Ending the column here means the URL, header and mixin fields appear only for the
            // custom type; 8823 shows nothing beyond the chips.
            if (type != UploadProfileType.CUSTOM) return@Column
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(!each, { each = false }, s.singleUrlLabel)
                FilterChip(each, { each = true }, s.categoryUrlLabel)
            }
            if (each) {
                // The index ties each label to the kindUrls slot in the same position.
                listOf("Suite URL", "MySekai URL", "Birthday URL").forEachIndexed { i, label ->
                    OutlinedTextField(kindUrls[i], { kindUrls[i] = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
                }
            } else {
                OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = s.urlLabel, singleLine = true)
            }
            Text("Headers")
            Text(
                "值为 \$user_id、\$original_url、\$file_name 时，发送时替换为用户 ID、原始请求 URL、文件名",
                style = MaterialTheme.typography.bodySmall,
            )
            // Edits replace the pair at index i; removing one shifts later rows up, since rows are
            // identified only by position.
            headers.forEachIndexed { i, (k, v) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(k, { headers[i] = it to v }, Modifier.weight(1f), label = { Text("名称") }, singleLine = true)
                    OutlinedTextField(v, { headers[i] = k to it }, Modifier.weight(1f), label = { Text("值") }, singleLine = true)
                    IconButton(onClick = { headers.removeAt(i) }, content = s.deleteHeaderIcon)
                }
            }
            // Appends an empty pair; save drops it as long as its name stays blank.
            OutlinedButton(onClick = { headers += "" to "" }, content = s.addHeaderOutlinedText)
            // Typing clears mixinError; the text is checked only on save or export.
            OutlinedTextField(
                mixinText, { mixinText = it; mixinError = null }, Modifier.fillMaxWidth(),
                label = { Text("Mixin（JSON，可选）") }, isError = mixinError != null,
                supportingText = mixinError?.let { { Text(it) } }, minLines = 3,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { chooser = true }, content = s.importFromJsonOutlinedText)
                // Export checks the text first: a failure shows as the mixin field's error, a
                // valid mixin opens the export dialog with its re-encoded JSON, and a null result
                // shows "{}".
                OutlinedButton(
                    onClick = {
                        checkedMixin(mixinText).fold(
                            { m -> exportText = m?.let { UploadStore.encodeMixin(it).toString(2) } ?: "{}" },
                            { mixinError = it.message },
                        )
                    },
                    enabled = mixinText.isNotBlank(), content = s.exportJsonOutlinedText,
                )
            }
        }
    }

    if (chooser) AlertDialog(
        onDismissRequest = { chooser = false },
        title = s.importJsonText,
        text = {
            Column {
                // Pasting starts from the current mixin text and uses the same dialog states as
                // the file and URL paths.
                TextButton(onClick = {
                    chooser = false
                    finishLoad(loadError, importText, importError, importDialog, mixinText)
                }) { Text("粘贴 JSON") }
                // The chosen file arrives in the picker callback above.
                TextButton(onClick = { chooser = false; picker.launch("*/*") }) { Text("从文件选择") }
                TextButton(onClick = { chooser = false; urlDialog = true }) { Text("从 URL 下载") }
            }
        },
        confirmButton = s.emptyContent,
        dismissButton = { TextButton(onClick = { chooser = false }, content = s.chooserCancelButtonText) },
    )
    // Import re-encodes a valid mixin, so the field gets indented JSON; blank input clears the
    // mixin field, and invalid input keeps the dialog open with its message.
    if (importDialog.value) AlertDialog(
        onDismissRequest = { importDialog.value = false },
        title = s.importFromJsonText,
        text = {
            OutlinedTextField(
                importText.value, { importText.value = it; importError.value = null }, Modifier.fillMaxWidth(),
                isError = importError.value != null, supportingText = importError.value?.let { { Text(it) } }, maxLines = 10,
            )
        },
        confirmButton = {
            TextButton(onClick = {
                checkedMixin(importText.value).fold({ m ->
                    mixinText = m?.let { UploadStore.encodeMixin(it).toString(2) }.orEmpty()
                    mixinError = null
                    importDialog.value = false
                }, { importError.value = it.message })
            }, content = s.importButtonText)
        },
        dismissButton = { TextButton(onClick = { importDialog.value = false }, content = s.importCancelButtonText) },
    )
    if (urlDialog) AlertDialog(
        onDismissRequest = { urlDialog = false },
        title = s.importFromUrlText,
        text = { OutlinedTextField(importUrl, { importUrl = it }, label = s.urlLabel, placeholder = s.emptyText, singleLine = true) },
        confirmButton = {
            TextButton(onClick = {
                urlDialog = false
                loading.value = true
                job = scope.launch {
                    try {
                        // The read runs on Dispatchers.IO and yields a Result; success is handed
                        // to finishLoad back on the scope's main dispatcher, and failure becomes a
                        // load error carrying its message.
                        withContext(Dispatchers.IO) { LoadFromUrlReadTask(importUrl.trim(), connection).read() }.fold(
                            { finishLoad(loadError, importText, importError, importDialog, it) },
                            { loadError.value = "下载失败：${it.message}" },
                        )
                    } finally {
                        // finally runs after success, failure or cancellation, so the reference is
                        // cleared and the loading dialog closed every time.
                        connection.set(null)
                        loading.value = false
                    }
                }
            }, content = s.urlImportButtonText)
        },
        dismissButton = { TextButton(onClick = { urlDialog = false }, content = s.urlCancelButtonText) },
    )
    // onDismissRequest is empty, so the dialog stays until the load ends or Cancel is tapped;
    // Cancel cancels the job, and getAndSet takes the connection and clears the slot in one step
    // before disconnecting it.
    if (loading.value) AlertDialog(
        onDismissRequest = {},
        title = s.importingText,
        text = s.importProgressColumn,
        confirmButton = {
            TextButton(onClick = {
                job?.cancel()
                connection.getAndSet(null)?.disconnect()
                loading.value = false
            }, content = s.importingCancelButtonText)
        },
    )
    // A non-null loadError opens this dialog; it is set by the URL path here or by the tasks and
    // finishLoad that receive it.
    loadError.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { loadError.value = null },
            title = s.loadFailedText,
            text = { Text(msg) },
            confirmButton = { TextButton(onClick = { loadError.value = null }, content = s.confirmButtonText) },
        )
    }
    // The JSON is selectable for partial copying; Copy puts all of it on the clipboard and closes
    // the dialog.
    exportText?.let { json ->
        AlertDialog(
            onDismissRequest = { exportText = null },
            title = s.exportJsonText,
            text = {
                SelectionContainer(Modifier.verticalScroll(rememberScrollState())) {
                    Text(json, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                TextButton(onClick = { clipboard.setText(AnnotatedString(json)); exportText = null }, content = s.copyButtonText)
            },
            dismissButton = { TextButton(onClick = { exportText = null }, content = s.closeButtonText) },
        )
    }
}

/** Blank text is no mixin; JSON that does not parse, or that validate rejects, fails with its message. */
private fun checkedMixin(text: String): Result<UploadMixin?> = runCatching {
    // validate gives an error message or null; error() throws the message, and runCatching turns
    // that into a failure carrying the same text.
    UploadStore.parseMixin(text)?.also { m -> MixinProfiles.validate(m)?.let { error(it) } }
}

/** Markdown links `[text](url)` become tappable links. */
private fun linkified(md: String) = buildAnnotatedString {
    // last is the index just past the previous match; text between links is appended unchanged.
    var last = 0
    // The lazy groups stop at the first "]" and ")", so "[a](x) b [c](y)" gives two links with " b
    // " between them.
    Regex("""\[(.+?)]\((.+?)\)""").findAll(md).forEach { m ->
        append(md.substring(last, m.range.first))
        withLink(LinkAnnotation.Url(m.groupValues[2], TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline)))) { append(m.groupValues[1]) }
        // range.last is inclusive, so +1 points just past the closing ")".
        last = m.range.last + 1
    }
    // Appends the text after the last link, or the whole string when there are no links.
    append(md.substring(last))
}
