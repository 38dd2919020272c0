/*
 * Renders a destructive delete-account row in a profile list, preceded by 14 dp of spacing and
 * disabled while the view model is busy. A click deletes nothing itself; it only resets the view
 * model's delete failure and raises the shared deleting flag.
 */
package app.privetor.android

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileDeleteItem(
    private val vm: ConnectedViewModel,
    private val deleting: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Spacer(Modifier.height(14.dp))
        ProfileRow(
            title = "Удалить аккаунт",
            enabled = !vm.busy,
            destructive = true,
            onClick = remember(vm, deleting) {
                {
                    // Runs before the flag is set, so a failure left from an earlier attempt is
                    // already cleared when deleting turns true.
                    vm.clearDeleteFailure()
                    deleting.value = true
                }
            },
        )
    }
}
