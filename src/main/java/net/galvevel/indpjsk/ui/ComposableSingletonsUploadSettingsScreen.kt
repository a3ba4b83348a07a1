/*
 * Holds prebuilt composable lambdas, each drawing one fixed text label, icon or small block, for
 * the upload settings screen's slot parameters. Each property is a val on a Kotlin object, so it
 * is created once, on first access, and every use gets the same lambda instance instead of a new
 * one per recomposition. Properties typed `@Composable () -> Unit` fit plain slots such as titles,
 * icons and labels. Those with a `RowScope` receiver fit Material3 button content slots. The
 * lambdas share no state, but they may only be invoked inside composition because they call
 * composables.
 */
package net.galvevel.indpjsk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import net.galvevel.indpjsk.R

object ComposableSingletonsUploadSettingsScreen {
    /**
     * The string is hard-coded, not read from string resources, so its text does not follow the
     * device locale.
     */
    internal val uploadSettingsTitle: @Composable () -> Unit = {
        Text("\u4e0a\u4f20\u8bbe\u7f6e")
    }

    /**
     * painterResource loads the drawable during composition. contentDescription gives
     * accessibility services a label for the icon.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.arrow_back_24px), contentDescription = "\u8fd4\u56de")
    }

    internal val addIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.add_24px), contentDescription = "\u6dfb\u52a0")
    }

    internal val deleteUploadConfigText: @Composable () -> Unit = {
        Text("\u5220\u9664\u4e0a\u4f20\u914d\u7f6e")
    }

    /**
     * The RowScope receiver matches a Material3 Button's content parameter, so the lambda can be
     * passed as button content directly. It cannot be used where a plain `() -> Unit` slot is
     * expected.
     */
    internal val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text("\u5220\u9664")
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    /**
     * Modifier.size(20.dp) overrides Icon's default 24.dp size, so this icon draws smaller than
     * backIcon or addIcon.
     */
    internal val editIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.edit_24px),
            contentDescription = "\u7f16\u8f91",
            modifier = Modifier.size(20.dp)
        )
    }

    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.delete_24px),
            contentDescription = "\u5220\u9664",
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * Draws the same icon as backIcon but is a separate instance. Changing one does not change the
     * other.
     */
    internal val editBackIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.arrow_back_24px), contentDescription = "\u8fd4\u56de")
    }

    /**
     * The bodySmall style is read from MaterialTheme when the lambda runs, so it follows whichever
     * theme encloses the call site.
     */
    internal val singleUrlLabel: @Composable () -> Unit = {
        Text("\u5355\u4e00 URL", style = MaterialTheme.typography.bodySmall)
    }

    internal val categoryUrlLabel: @Composable () -> Unit = {
        Text("\u5206\u7c7b URL", style = MaterialTheme.typography.bodySmall)
    }

    internal val importFromJsonOutlinedText: @Composable RowScope.() -> Unit = {
        Text("\u4ece JSON \u5bfc\u5165", style = MaterialTheme.typography.bodySmall)
    }

    internal val exportJsonOutlinedText: @Composable RowScope.() -> Unit = {
        Text("\u5bfc\u51fa JSON", style = MaterialTheme.typography.bodySmall)
    }

    internal val saveButtonText: @Composable RowScope.() -> Unit = {
        Text("\u4fdd\u5b58")
    }

    internal val importFromJsonText: @Composable () -> Unit = {
        Text("\u4ece JSON \u5bfc\u5165")
    }

    internal val importButtonText: @Composable RowScope.() -> Unit = {
        Text("\u5bfc\u5165")
    }

    internal val importCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val importJsonText: @Composable () -> Unit = {
        Text("\u5bfc\u5165 JSON")
    }

    /**
     * Emits nothing. It can fill a slot that needs a lambda while showing no content there.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    internal val chooserCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val importFromUrlText: @Composable () -> Unit = {
        Text("\u4ece URL \u5bfc\u5165")
    }

    internal val urlLabel: @Composable () -> Unit = {
        Text("URL")
    }

    internal val emptyText: @Composable () -> Unit = {
        Text("")
    }

    internal val urlImportButtonText: @Composable RowScope.() -> Unit = {
        Text("\u5bfc\u5165")
    }

    internal val urlCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val importingText: @Composable () -> Unit = {
        Text("\u6b63\u5728\u5bfc\u5165")
    }

    /**
     * LinearProgressIndicator is given no progress value, so it runs in indeterminate mode.
     * fillMaxWidth stretches it to the Column's width.
     */
    internal val importProgressColumn: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }

    internal val importingCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val loadFailedText: @Composable () -> Unit = {
        Text("\u52a0\u8f7d\u5931\u8d25")
    }

    internal val confirmButtonText: @Composable RowScope.() -> Unit = {
        Text("\u786e\u5b9a")
    }

    internal val exportJsonText: @Composable () -> Unit = {
        Text("\u5bfc\u51fa JSON")
    }

    internal val copyButtonText: @Composable RowScope.() -> Unit = {
        Text("\u590d\u5236")
    }

    internal val closeButtonText: @Composable RowScope.() -> Unit = {
        Text("\u5173\u95ed")
    }

    /**
     * At 18.dp this icon is smaller than the 20.dp edit and delete icons.
     */
    internal val deleteHeaderIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.delete_24px),
            contentDescription = "\u5220\u9664 Header",
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * Uses bodySmall like the other outlined-button labels, so it matches their text size.
     */
    internal val addHeaderOutlinedText: @Composable RowScope.() -> Unit = {
        Text("\u6dfb\u52a0 Header", style = MaterialTheme.typography.bodySmall)
    }
}
