package app.privetor.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Страница набора и недозвона: человек, состояние вызова и одна кнопка завершения.
 * Back при наборе отменяет вызов, после недозвона — закрывает страницу.
 */
@Composable
fun PendingCallScreen(
    vm: ConnectedViewModel,
    person: ServerPerson,
    video: Boolean,
    status: String,
    cancelLabel: String,
    ringing: Boolean,
    callLight: CallLight,
    onCancel: () -> Unit,
) {
    val back: () -> Unit = remember(vm, ringing) { if (ringing) CancelStartAction(vm) else DismissUnreachedAction(vm) }
    BackHandler(onBack = back)
    // Вызов дошёл до собеседника — «Вызов…» вместо переданного состояния.
    val shown = if (ringing && vm.outgoing?.call?.receivedAt != null) "Вызов…" else status

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(callLight.argb), Color.Black)))
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        Column(
            Modifier.align(Alignment.Center).padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            CallAvatar(person.name, 112.dp, Color.White.copy(alpha = 0.18f), Modifier.padding(bottom = 16.dp))
            Text(
                person.name,
                style = MaterialTheme.typography.headlineMedium,
                color = Color.White,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                shown,
                Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.bodyLarge,
                color = Color.White.copy(alpha = 0.8f),
                textAlign = TextAlign.Center,
            )
            Text(
                if (video) "Видеозвонок" else "Аудиозвонок",
                style = MaterialTheme.typography.bodySmall,
                color = Color.White.copy(alpha = 0.6f),
            )
        }
        // Красный круг под кнопкой: тон-стиль Control сам по себе полупрозрачно-белый.
        Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 48.dp), contentAlignment = Alignment.TopCenter) {
            Box(Modifier.size(72.dp).clip(CircleShape).background(palette.destructive))
            Control(Icons.Rounded.CallEnd, cancelLabel, on = false, enabled = true, action = onCancel)
                .Draw(72.dp, tintStyle = true, Modifier)
        }
    }

    if (vm.accessRefused) {
        val dismiss: () -> Unit = remember(vm) { DismissAccessAction(vm) }
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(onClick = dismiss) { Text("Понятно") } },
            title = { Text("Нет доступа") },
            text = { Text("Разрешите доступ к микрофону (и камере для видео) в настройках.") },
        )
    }
}

/** Круг с первой буквой имени; для чтения с экрана он скрыт — имя написано рядом. */
@Composable
internal fun CallAvatar(name: String, size: Dp, container: Color, modifier: Modifier = Modifier) {
    Box(
        modifier.size(size).clip(CircleShape).background(container).clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        Text(
            name.trim().take(1).uppercase().ifEmpty { "?" },
            color = Color.White,
            fontSize = (size.value * 0.4f).sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
