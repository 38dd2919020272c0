/*
 * Renders a destructive log-out row in a profile list, preceded by 14 dp of spacing. A click only
 * raises the shared confirmLogout flag and performs no logout itself. The row is disabled while
 * the view model is busy or while inCall is true, and during a call a note under the row gives the
 * reason.
 */
package app.privetor.android

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileLogoutItem(
    private val vm: ConnectedViewModel,
    private val inCall: Boolean,
    private val confirmLogout: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Spacer(Modifier.height(14.dp))
        ProfileRow(
            title = "Выйти из аккаунта",
            enabled = !vm.busy && !inCall,
            destructive = true,
            onClick = remember(confirmLogout) { { confirmLogout.value = true } },
        )
        // Uses the same inCall flag that disables the row, so the note shows for a call but not
        // when the row is disabled only by busy.
        if (inCall) {
            Text(
                "Выйти можно после звонка.",
                modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp),
                color = palette.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
