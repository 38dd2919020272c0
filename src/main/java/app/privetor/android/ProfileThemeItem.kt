/*
 * Adds a lazy-list item, preceded by a 14 dp spacer, showing the label of vm.theme, and sets the
 * shared appearance flag to true when tapped.
 */
package app.privetor.android

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Contrast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileThemeItem(private val vm: ConnectedViewModel, private val appearance: MutableState<Boolean>) {
    fun LazyListScope.Content() {
        item {
            Spacer(Modifier.height(14.dp))
            // The row never changes the theme itself; it only sets appearance to true and never
            // resets it.
            ProfileRow(0, 2, "Тема", Icons.Rounded.Contrast, vm.theme.label) { appearance.value = true }
        }
    }
}
