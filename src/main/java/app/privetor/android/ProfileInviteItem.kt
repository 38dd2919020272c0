/*
 * Adds one lazy-list item that only sets the shared invitations flag to true when tapped; it reads
 * no view-model state.
 */
package app.privetor.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.runtime.MutableState

internal class ProfileInviteItem(private val invitations: MutableState<Boolean>) {
    fun LazyListScope.Content() {
        item {
            ProfileRow(0, 1, "Пригласить друзей", Icons.Rounded.PersonAdd) { invitations.value = true }
        }
    }
}
