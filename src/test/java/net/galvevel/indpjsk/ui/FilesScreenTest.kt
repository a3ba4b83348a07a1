/*
 * Checks the captured-files screen end to end. Files are sorted by last modified time, opening one
 * starts a chooser, and clearing empties both the list and the directory.
 */
package net.galvevel.indpjsk.ui

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.galvevel.indpjsk.MainActivity
import net.galvevel.indpjsk.data.CaptureFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AndroidJUnit4::class)
class FilesScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun filesListedNewestFirstOpenedAndCleared() {
        val dir = CaptureFiles.dir(rule.activity).apply { mkdirs() }
        // old.json gets the earlier timestamp, so new.bin must be listed above it.
        File(dir, "old.json").apply { writeText("{}"); setLastModified(1_600_000_000_000) }
        File(dir, "new.bin").apply { writeText("x"); setLastModified(1_700_000_000_000) }
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("捕获文件").performClick()
        // A smaller top bound means the node sits higher on screen.
        val top = { name: String -> rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("new.bin") < top("old.json"))

        rule.onNodeWithText("old.json").performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared file goes out as a content URI under the app's fileprovider authority, with
        // the type application/json.
        assertEquals("content://${rule.activity.packageName}.fileprovider", "${view.data!!.scheme}://${view.data!!.authority}")
        assertEquals("application/json", view.type)

        // The first tap is the toolbar icon found by its description; the second is the confirm
        // button with the same text.
        rule.onNodeWithContentDescription("清空").performClick()
        rule.onNodeWithText("清空").performClick()
        rule.onNodeWithText("暂无捕获文件").assertExists()
        assertEquals(0, dir.list()!!.size)
    }
}
