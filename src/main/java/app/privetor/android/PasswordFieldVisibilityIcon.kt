/*
 * Draws the visibility icon for a password field from the shared visible state. Reading
 * visible.value inside invoke makes Compose redraw the icon whenever that state changes; this
 * class only reads the state and never writes it.
 */
package app.privetor.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PasswordFieldVisibilityIcon(
    private val visible: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            contentDescription = if (visible.value) "Скрыть пароль" else "Показать пароль",
            imageVector = if (visible.value) {
                Icons.Rounded.VisibilityOff
            } else {
                Icons.Rounded.Visibility
            },
        )
    }
}
