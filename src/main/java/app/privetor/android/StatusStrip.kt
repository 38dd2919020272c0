package app.privetor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Тонкая полоса сверху: нет сети или связь восстанавливается; иначе ничего. */
@Composable
fun StatusStrip(vm: ConnectedViewModel) {
    val text = when {
        vm.offline || !vm.networkUsable -> "Нет сети — ждём подключения"
        vm.sessionRecovery -> "Восстанавливаем связь…"
        else -> return
    }
    val background = palette.warning
    // Тёмный текст на светлом янтарном фоне; на тёмном (светлая тема) — белый.
    val content = if (background.luminance() > 0.35f) Color(0xFF1F1A10) else Color.White
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .background(background)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .padding(horizontal = 16.dp, vertical = 4.dp),
        color = content,
        style = MaterialTheme.typography.labelMedium,
        textAlign = TextAlign.Center,
    )
}
