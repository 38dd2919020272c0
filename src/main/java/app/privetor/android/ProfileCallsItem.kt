/*
 * Adds a lazy-list item, preceded by a 14 dp spacer, with a switch bound to vm.onlyContacts, and
 * saves the profile through the view model on each toggle.
 */
package app.privetor.android

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhoneLocked
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileCallsItem(private val vm: ConnectedViewModel) {
    fun LazyListScope.Content() {
        item {
            Spacer(Modifier.height(14.dp))
            // The switch gets enabled = false while vm.busy is true, and each change resends the
            // current vm.name together with the new flag value.
            ProfileSwitchRow(
                0,
                2,
                "Звонки только от контактов",
                Icons.Rounded.PhoneLocked,
                vm.onlyContacts,
                enabled = !vm.busy,
                onCheckedChange = { vm.saveProfile(vm.name, it) },
            )
        }
    }
}
