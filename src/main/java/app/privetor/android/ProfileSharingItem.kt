/*
 * Renders the user's own card row in a profile list and wires its two actions to shared flags: the
 * sharing action sets sharing and the edit action sets naming. Each lambda is remembered per state
 * object, and the row is disabled while the view model is busy.
 */
package app.privetor.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileSharingItem(
    private val vm: ConnectedViewModel,
    private val sharing: MutableState<Boolean>,
    private val naming: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        OwnCardRow(
            vm = vm,
            modifier = Modifier.padding(bottom = 14.dp),
            onOpenSharing = remember(sharing) { { sharing.value = true } },
            enabled = !vm.busy,
            onOpenEdit = remember(naming) { { naming.value = true } },
        )
    }
}
