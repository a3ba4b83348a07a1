/*
 * Tests the proxy settings screen: the upstream proxy switch and address, and the picker for apps
 * that bypass the VPN. Each test starts from an empty proxy setup. The activity is recreated so
 * the screen reads those values, and the screen is then opened from the overflow menu.
 */
package net.galvevel.indpjsk.ui

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.galvevel.indpjsk.MainActivity
import net.galvevel.indpjsk.data.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun reset() {
        SettingsStore.useProxy = false
        SettingsStore.upstreamProxy = ""
        SettingsStore.bypassPackages = emptySet()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("代理设置").performClick()
    }

    @Test fun proxySwitchAndAddressAreSaved() {
        rule.onNodeWithText("使用上游代理").performClick()
        rule.onNodeWithText("代理地址").performTextInput("proxy.test:3128")
        // No save button is pressed; both values must already be in SettingsStore after the input.
        assertTrue(SettingsStore.useProxy)
        assertEquals("proxy.test:3128", SettingsStore.upstreamProxy)
    }

    @Test fun pickedAppsAreSavedListedAndRemovable() {
        val pkg = "com.example.game"
        // Installs a fake package labelled Game so the app picker has an entry to show.
        shadowOf(rule.activity.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Game" }
        })
        rule.onNodeWithText("选择应用").performClick()
        // Waits up to 5 seconds for the label to appear in the list.
        rule.waitUntil(5000) { rule.onAllNodesWithText("Game").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Game").performClick()
        assertEquals(setOf(pkg), SettingsStore.bypassPackages)
        // After leaving the picker, the package name rather than the label is listed, and its
        // remove button drops it from the store.
        Espresso.pressBack()
        rule.onNodeWithText(pkg).assertExists()
        rule.onNodeWithContentDescription("移除").performClick()
        assertEquals(emptySet<String>(), SettingsStore.bypassPackages)
        rule.onNodeWithText(pkg).assertDoesNotExist()
    }
}
