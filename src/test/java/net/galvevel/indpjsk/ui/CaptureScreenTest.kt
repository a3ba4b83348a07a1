/*
 * Drives the main capture screen in MainActivity and checks that its choices reach the stores. The
 * saved profile is restored after a recreate, mixin profiles from a saved upload entry join the
 * picker, a step switch is persisted, log entries appear, and the about page shows the README.
 * reset runs both before and after each test, so uploads, the selected profile, the state holder
 * and the log do not carry over.
 */
package net.galvevel.indpjsk.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.galvevel.indpjsk.MainActivity
import net.galvevel.indpjsk.data.PredefinedProfiles
import net.galvevel.indpjsk.data.SettingsStore
import net.galvevel.indpjsk.data.StepSelectionStore
import net.galvevel.indpjsk.state.CaptureStateHolder
import net.galvevel.indpjsk.upload.UploadEntry
import net.galvevel.indpjsk.upload.UploadMixin
import net.galvevel.indpjsk.upload.UploadMixinProfile
import net.galvevel.indpjsk.upload.UploadMixinStep
import net.galvevel.indpjsk.upload.UploadProfileCustom
import net.galvevel.indpjsk.upload.UploadStore
import net.galvevel.indpjsk.upload.UploadUrlGeneral
import net.galvevel.indpjsk.vpn.VpnLog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CaptureScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before @After fun reset() {
        UploadStore.save(emptyList())
        SettingsStore.selectedProfileId = ""
        CaptureStateHolder.selectProfile(PredefinedProfiles.all[0])
        VpnLog.clear()
    }

    @Test fun launchRestoresSavedAndMergedProfilesAndSavesChoice() {
        val mixin = UploadMixin(listOf(UploadMixinProfile("测试服", listOf(UploadMixinStep("s", listOf("a.test"), "suite")))), null)
        UploadStore.save(listOf(UploadEntry(true, UploadProfileCustom("m", UploadUrlGeneral("http://localhost/"), emptyMap(), mixin))))
        SettingsStore.selectedProfileId = "jp"
        // Recreated so the activity reads the entry and the profile id that were saved after it
        // was first launched.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("日服").assertIsDisplayed()
        rule.onNodeWithContentDescription("选择配置").performClick()
        rule.onNodeWithText("测试服").assertExists()
        rule.onNodeWithText("国际服").performClick()
        assertEquals("en", SettingsStore.selectedProfileId)
    }

    /**
     * Checks profile "cn", which relies on reset having selected the first predefined profile.
     */
    @Test fun stepSwitchedOffIsSaved() {
        rule.onNodeWithText("Suite").performClick()
        assertFalse(StepSelectionStore.isEnabled(StepSelectionStore.loadAll(rule.activity), "cn", "suite"))
        rule.onNodeWithText("Suite").assertIsOff()
    }

    @Test fun logPanelShowsEntries() {
        VpnLog.success("已捕获 suite")
        rule.onNodeWithText("已捕获 suite").assertIsDisplayed()
        // The level label is shown alongside the message.
        rule.onNodeWithText("SUCCESS").assertIsDisplayed()
    }

    @Test fun aboutShowsReadmeAndBackReturns() {
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("关于").performClick()
        val readme = rule.activity.assets.open("README.md").reader().readText()
        // The full README asset text must appear as one node.
        rule.onNodeWithText(readme).assertExists()
        Espresso.pressBack()
        rule.onNodeWithText("抓包配置").assertIsDisplayed()
    }
}
