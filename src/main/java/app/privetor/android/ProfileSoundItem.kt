/*
 * Adds a lazy-list item with a switch bound to vm.connectingSound; each toggle passes the new
 * Boolean straight to vm.selectConnectingSound.
 */
package app.privetor.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote

internal class ProfileSoundItem(private val vm: ConnectedViewModel) {
    fun LazyListScope.Content() {
        item {
            // Unlike the calls switch, no enabled argument is passed here, so vm.busy is not
            // consulted.
            ProfileSwitchRow(
                1,
                2,
                "Звук соединения",
                Icons.Rounded.MusicNote,
                vm.connectingSound,
                onCheckedChange = vm::selectConnectingSound,
            )
        }
    }
}
