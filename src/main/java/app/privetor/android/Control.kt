/*
 * Holds one call control's icon, label, state flags and click action, and draws it through
 * CallButton in one of two color sets.
 */
package app.privetor.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

/** One call control button, drawn with [CallButton]. */
internal class Control(
    val icon: ImageVector,
    val label: String,
    val on: Boolean,
    val enabled: Boolean,
    val selected: Boolean? = null,
    val action: () -> Unit,
) {
    /**
     * The reduceMotion, selected and modifier values pass to CallButton unchanged in both
     * branches.
     */
    @Composable
    fun Draw(size: Dp, tintStyle: Boolean, modifier: Modifier, reduceMotion: Boolean = false) {
        // A true tintStyle passes fixed white and dark colors, so the button ignores the app
        // palette, while false takes every color from palette.
        if (tintStyle) {
            CallButton(icon, label, on, enabled, size, Color.White.copy(alpha = 0.16f), Color.White, Color.White, Color(0xFF1D1F1E), Color.White, modifier, reduceMotion, selected, action)
        } else {
            CallButton(icon, label, on, enabled, size, palette.glass, palette.textPrimary, palette.textPrimary, palette.background, palette.textPrimary, modifier, reduceMotion, selected, action)
        }
    }
}
