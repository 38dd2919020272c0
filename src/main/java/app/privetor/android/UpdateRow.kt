package app.privetor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Карточка обновлений: проверка, загрузка с прогрессом и установка. */
@Composable
fun UpdateRow(updates: AppUpdates, inCall: Boolean) {
    val release = updates.release
    Column(
        Modifier
            .fillMaxWidth()
            .clip(segmentShape(0, 1))
            .background(palette.surfaceSoft)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Обновления", color = palette.textPrimary, style = MaterialTheme.typography.bodyLarge)
        if (release == null) {
            Text(
                "Версия ${BuildConfig.VERSION_NAME}",
                color = palette.textSecondaryOnSoft,
                style = MaterialTheme.typography.bodyMedium.merge(tabularDigits),
            )
            TextButton(onClick = { updates.check(manual = true) }, enabled = !updates.checking) {
                Text(if (updates.checking) "Проверяем…" else "Проверить обновления")
            }
        } else {
            Text(
                "Доступна версия ${release.version}",
                color = palette.accent,
                style = MaterialTheme.typography.bodyMedium.merge(tabularDigits),
            )
            if (release.notes.isNotBlank()) {
                Text(
                    release.notes,
                    color = palette.textSecondaryOnSoft,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            when {
                updates.downloading -> {
                    LinearProgressIndicator(
                        progress = { updates.progress / 100f },
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        color = palette.accent,
                    )
                    Text(
                        "${updates.status} · ${updates.progress}%",
                        color = palette.textSecondaryOnSoft,
                        style = MaterialTheme.typography.bodySmall.merge(tabularDigits),
                    )
                    TextButton(onClick = updates::cancel) { Text("Отменить") }
                }
                updates.ready -> PillButton("Установить", { updates.install(inCall) }, Modifier.fillMaxWidth())
                else -> PillButton("Скачать", updates::download, Modifier.fillMaxWidth())
            }
        }
        updates.message?.let {
            Text(
                it,
                Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = palette.textSecondaryOnSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
