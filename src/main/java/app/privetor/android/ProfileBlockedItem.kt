/*
 * Adds one lazy-list item showing how many entries vm.blocks holds, and sets the shared blocked
 * flag to true when the row is tapped.
 */
package app.privetor.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.runtime.MutableState

internal class ProfileBlockedItem(private val vm: ConnectedViewModel, private val blocked: MutableState<Boolean>) {
    fun LazyListScope.Content() {
        item {
            // An empty list shows the text "Нет" instead of "0"; three blocks show "3".
            ProfileRow(
                index = 1,
                count = 2,
                title = "Заблокированные",
                icon = Icons.Rounded.Block,
                value = if (vm.blocks.isEmpty()) "Нет" else vm.blocks.size.toString(),
            ) { blocked.value = true }
        }
    }
}
