/*
 * Drives the upload settings screen through its list and edit form and checks what lands in
 * UploadStore. Small helpers wrap lookups by text or description, and open clears the store and
 * navigates to the screen before each test. The tests cover code-based Haruki and Reasona entries,
 * and a custom entry with per-kind and single URLs, headers, and a mixin loaded from a file or a
 * URL. They also cover the link from a saved mixin to the capture profile picker and a mixin
 * refused by validation.
 */
package net.galvevel.indpjsk.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import net.galvevel.indpjsk.MainActivity
import net.galvevel.indpjsk.data.MixinProfiles
import net.galvevel.indpjsk.upload.UploadProfileCustom
import net.galvevel.indpjsk.upload.UploadProfileHaruki
import net.galvevel.indpjsk.upload.UploadProfileReasona
import net.galvevel.indpjsk.upload.UploadStore
import net.galvevel.indpjsk.upload.UploadUrlEach
import net.galvevel.indpjsk.upload.UploadUrlGeneral
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UploadSettingsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A mixin JSON with one profile of the given name and a single step aimed at the suite kind.
     */
    private fun mixin(name: String) = """{"profiles":[{"name":"$name","steps":[{"name":"s","hosts":["a.test"],"target":"suite"}]}]}"""
    private fun click(t: String, scroll: Boolean = false) =
        rule.onNodeWithText(t).apply { if (scroll) performScrollTo() }.performClick()
    /**
     * Takes the last node with that exact text and replaces its content rather than appending to
     * it.
     */
    private fun input(label: String, v: String) = rule.onAllNodesWithText(label).onLast().performTextReplacement(v)
    private fun waitFor(t: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    private fun add(type: String) { rule.onNodeWithContentDescription("添加").performClick(); click(type) }
    private fun save() = click("保存")
    /**
     * Clicks the i-th icon with that description, which is the icon in row i of the list.
     */
    private fun row(icon: String, i: Int) = rule.onAllNodesWithContentDescription(icon)[i].performClick()

    @Before fun open() {
        UploadStore.save(emptyList())
        rule.onNodeWithContentDescription("更多").performClick()
        click("上传设置")
    }

    @Test fun codeEntriesAddEditSwitchDelete() {
        add("Haruki"); input("上传码", "abc"); save()
        add("Reasona"); input("上传码", "h.eyJxcW51bSI6IjEyMzQ1In0.s")
        // Checked before saving: the form shows 12345 for this code.
        rule.onNodeWithText("12345").assertExists()
        save()
        row("编辑", 0); input("上传码", "xyz"); save()
        // After the edit, entry 0 is Haruki with xyz. The first switch turns it off, and the
        // second row, Reasona, is then deleted through the dialog.
        rule.onAllNodes(isToggleable())[0].performClick()
        row("删除", 1); click("删除")
        val e = UploadStore.load().single()
        assertEquals("xyz", (e.profile as UploadProfileHaruki).uploadCode)
        assertFalse(e.enabled)
        row("删除", 0); click("删除")
        assertTrue(UploadStore.load().isEmpty())
    }

    @Test fun customEntryWithFileMixinEditExportDelete() {
        val f = File(rule.activity.cacheDir, "m.json").apply { writeText(mixin("文件服")) }
        add("自定义"); click("分类 URL", true); input("Suite URL", "http://h.test/s")
        click("添加 Header", true); input("名称", "X-Uid"); input("值", "\$user_id")
        click("从 JSON 导入", true); click("从文件选择")
        val sa = shadowOf(rule.activity)
        // Returns the file's URI as the result of the picker that the form started.
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitFor("导入"); click("导入")
        click("导出 JSON", true); click("复制")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertTrue(clip.contains("文件服"))
        save()
        var p = UploadStore.load().single().profile as UploadProfileCustom
        // Only the suite URL was filled in, so the other two per-kind URLs stay null.
        assertEquals(UploadUrlEach("http://h.test/s", null, null), p.uploadUrl)
        assertEquals(mapOf("X-Uid" to "\$user_id"), p.customHeaders)
        assertEquals("文件服", p.mixin!!.profiles.single().name)

        row("编辑", 0); click("单一 URL", true); input("URL", "http://h.test/u")
        rule.onNodeWithContentDescription("删除 Header").performClick(); save()
        p = UploadStore.load().single().profile as UploadProfileCustom
        assertEquals(UploadUrlGeneral("http://h.test/u") to emptyMap<String, String>(), p.uploadUrl to p.customHeaders)
        row("删除", 0); click("删除")
        assertTrue(UploadStore.load().isEmpty())
    }

    @Test fun urlMixinReachesCaptureProfilesAfterFailedAndCancelledLoads() {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/m") { ex ->
            val b = mixin("网络服").toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        // /slow answers only after a second, which leaves time to cancel while the import shows as
        // running. /none has no handler, so that load fails.
        server.createContext("/slow") { Thread.sleep(1000); it.sendResponseHeaders(500, -1); it.close() }
        server.start()
        fun load(path: String) {
            click("从 JSON 导入", true); click("从 URL 下载")
            input("URL", "http://127.0.0.1:${server.address.port}$path"); click("导入")
        }
        try {
            add("自定义")
            load("/none"); waitFor("加载失败"); click("确定")
            load("/slow"); waitFor("正在导入"); click("取消"); Thread.sleep(500)
            // After the cancel, neither the running dialog nor the failure dialog may remain.
            for (t in listOf("正在导入", "加载失败")) rule.onNodeWithText(t).assertDoesNotExist()
            load("/m"); waitFor("导入"); click("导入"); save()
        } finally {
            server.stop(0)
        }
        // The saved mixin's profile must show up in the merged capture profiles and in the picker
        // on the main screen.
        assertTrue(MixinProfiles.merged().any { it.name == "网络服" })
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithContentDescription("选择配置").performClick()
        rule.onNodeWithText("网络服").assertExists()
    }

    @Test fun invalidMixinIsRefusedWithItsMessage() {
        // A profile with an empty steps list is rejected on save: its message is shown and nothing
        // is stored.
        add("自定义"); input("Mixin（JSON，可选）", """{"profiles":[{"name":"x","steps":[]}]}"""); save()
        rule.onNodeWithText("配置「x」没有 steps").assertExists()
        assertTrue(UploadStore.load().isEmpty())
    }
}
