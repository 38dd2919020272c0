package app.privetor.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarVisuals
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

enum class MessageKind { ERROR, SUCCESS }

/** Snackbar-сообщение, которое [CapsuleHost] рисует капсулой цвета [kind]. */
data class CapsuleVisuals(
    override val message: String,
    val kind: MessageKind,
    override val duration: SnackbarDuration,
) : SnackbarVisuals {
    override val actionLabel: String? get() = null
    override val withDismissAction: Boolean get() = false
}

/** Показывает капсулу; при TalkBack она держится дольше. */
suspend fun SnackbarHostState.showCapsule(text: String, kind: MessageKind, talkBack: Boolean) {
    showSnackbar(CapsuleVisuals(text, kind, if (talkBack) SnackbarDuration.Long else SnackbarDuration.Short))
}

/** Хост сообщений: каждое сообщение — скруглённая «капсула». */
@Composable
fun CapsuleHost(state: SnackbarHostState, modifier: Modifier = Modifier) {
    SnackbarHost(state, modifier) { data ->
        val kind = (data.visuals as? CapsuleVisuals)?.kind
        val (container, text) = when (kind) {
            MessageKind.ERROR -> palette.destructive to Color.White
            MessageKind.SUCCESS -> palette.accent to Color.White
            null -> palette.textPrimary to palette.background
        }
        Surface(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp).widthIn(max = 480.dp),
            shape = RoundedCornerShape(24.dp),
            color = container,
            contentColor = text,
            shadowElevation = 4.dp,
        ) {
            Text(
                data.visuals.message,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
}
