package app.privetor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.PhoneInTalk
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Полоса звонка над вкладками, пока экран звонка не открыт: входящий — с кнопками
 * «Отклонить»/«Принять» и «Без звука», любой другой — нажатием возвращает к звонку.
 */
@Composable
fun ActiveCallBar(vm: ConnectedViewModel, call: ServerCall, accept: () -> Unit) {
    val name = peerDisplayName(vm, call)
    val bar = Modifier
        .padding(horizontal = 16.dp, vertical = 8.dp)
        .fillMaxWidth()
        .clip(RoundedCornerShape(20.dp))
        .background(palette.accent)

    if (call.state == "ringing" && call.calleeId == vm.userId) {
        Row(
            bar.padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (call.media == "video") "Входящий видеозвонок" else "Входящий аудиозвонок",
                    color = Color.White.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(name, color = Color.White, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Пропадает, как только звонок приглушён.
                if (!vm.incomingSilenced) {
                    TextButton(onClick = { vm.silenceIncoming() }, contentPadding = PaddingValues(horizontal = 0.dp)) {
                        Text("Без звука", color = Color.White)
                    }
                }
            }
            TonalIconButton(Icons.Rounded.CallEnd, "Отклонить", { vm.hangUp() })
            TonalIconButton(Icons.Rounded.Call, "Принять", accept)
        }
    } else {
        Row(
            bar
                .clickable(onClickLabel = "Вернуться к звонку", role = Role.Button, onClick = accept)
                .heightIn(min = 48.dp)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(Icons.Rounded.PhoneInTalk, contentDescription = null, tint = Color.White)
            Text(
                "Идёт звонок · $name",
                Modifier.weight(1f),
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Имя собеседника: имя из контактов, иначе присланное со звонком, иначе [ConnectedViewModel.person]. */
internal fun peerDisplayName(vm: ConnectedViewModel, call: ServerCall): String {
    val id = call.peer(vm.userId)
    return vm.contacts.firstOrNull { it.id == id }?.name ?: call.peerName(vm.userId).ifBlank { vm.person(id).name }
}
