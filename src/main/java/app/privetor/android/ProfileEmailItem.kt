/*
 * Adds a lazy-list item, preceded by a 14 dp spacer, showing vm.email; its icon, action label and
 * click handler all switch on vm.emailVerified.
 */
package app.privetor.android

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mail
import androidx.compose.material.icons.rounded.MarkEmailUnread
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileEmailItem(private val vm: ConnectedViewModel) {
    fun LazyListScope.Content() {
        item {
            Spacer(Modifier.height(14.dp))
            // When verified, takeUnless yields a null actionName and onClick is null. When
            // unverified, both are set and the click opens email verification, while vm.busy
            // passes enabled = false.
            ProfileRow(
                index = 0,
                count = 1,
                title = "Почта",
                icon = if (vm.emailVerified) Icons.Rounded.Mail else Icons.Rounded.MarkEmailUnread,
                value = vm.email,
                actionName = "Подтвердить почту".takeUnless { vm.emailVerified },
                enabled = !vm.busy,
                onClick = if (vm.emailVerified) null else { { vm.openEmailVerification() } },
            )
        }
    }
}
