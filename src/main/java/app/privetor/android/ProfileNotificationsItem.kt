/*
 * Adds a lazy-list item, tinted with palette.warning, that opens the system notification settings
 * for this app when tapped, then places a 14 dp spacer.
 */
package app.privetor.android

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileNotificationsItem(private val context: Context) {
    fun LazyListScope.Content() {
        item {
            ProfileRow(
                index = 0,
                count = 1,
                title = "Уведомления выключены",
                icon = Icons.Rounded.NotificationsOff,
                tint = palette.warning,
            ) {
                // The EXTRA_APP_PACKAGE extra carries context.packageName, which tells the
                // ACTION_APP_NOTIFICATION_SETTINGS screen which app's settings to show.
                context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                )
            }
            // Here the spacer comes after the row inside the same item, while the other spaced
            // items put it before.
            Spacer(Modifier.height(14.dp))
        }
    }
}
