/*
 * Draws a fixed 24 dp QR-code icon whose tint shows whether sharing is available: the accent
 * colour when canShare is true and the secondary text colour otherwise. The flag is a constructor
 * value, so a new value needs a new instance.
 */
package app.privetor.android

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QrCode
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class OwnCardRowShareIcon(
    private val canShare: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = Icons.Rounded.QrCode,
            contentDescription = "Мой контакт",
            modifier = Modifier.size(24.dp),
            tint = if (canShare) palette.accent else palette.textSecondary,
        )
    }
}
