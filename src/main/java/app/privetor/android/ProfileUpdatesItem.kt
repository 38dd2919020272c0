/*
 * Adds a lazy-list item, preceded by a 14 dp spacer, that hands vm.updates and the inCall flag to
 * UpdateRow for rendering.
 */
package app.privetor.android

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileUpdatesItem(private val vm: ConnectedViewModel, private val inCall: Boolean) {
    fun LazyListScope.Content() {
        item {
            Spacer(Modifier.height(14.dp))
            UpdateRow(vm.updates, inCall)
        }
    }
}
