package app.privetor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Первая буква имени для круглого аватара. */
private fun initial(name: String): String {
    val trimmed = name.trim()
    if (trimmed.isEmpty()) return "?"
    return trimmed.substring(0, trimmed.offsetByCodePoints(0, 1)).uppercase()
}

/**
 * Строка человека в сегментированной группе: аватар, имя, последний звонок (или ID) и кнопка
 * звонка. Нажатие на строку открывает карточку.
 */
@Composable
fun ContactRow(
    vm: ConnectedViewModel,
    person: ServerPerson,
    index: Int,
    count: Int,
    start: (ServerPerson, Boolean) -> Unit,
    onName: (ServerPerson) -> Unit,
    onOpen: () -> Unit,
) {
    // История идёт от новых звонков к старым, поэтому первый найденный — последний.
    val lastCall = vm.history.firstOrNull { it.peer(vm.userId) == person.id }
    val blocked = vm.blocks.any { it.id == person.id }
    val isSelf = person.id == vm.userId
    val isContact = vm.contacts.any { it.id == person.id }
    Row(
        Modifier.fillMaxWidth().clip(segmentShape(index, count)).background(palette.surfaceSoft)
            .clickable(onClickLabel = "Открыть карточку", role = Role.Button, onClick = onOpen)
            .heightIn(min = 64.dp)
            .padding(start = 16.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Аватар декоративный: имя и так прочитано рядом.
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(palette.accent.copy(alpha = 0.15f))
                .clearAndSetSemantics {},
            contentAlignment = Alignment.Center,
        ) {
            Text(initial(person.name), color = palette.accent, style = MaterialTheme.typography.titleMedium)
        }
        Column(Modifier.weight(1f)) {
            Text(
                person.name,
                color = palette.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val secondary = if (lastCall != null) {
                outcome(lastCall, vm.userId) + " · " + callShortDate(lastCall.createdAt)
            } else {
                formattedPublicId(person.publicId)
            }
            val missed = lastCall != null && outcome(lastCall, vm.userId) == "Пропущенный"
            if (secondary.isNotEmpty()) {
                Text(
                    secondary,
                    color = if (missed) palette.destructive else palette.textSecondaryOnSoft,
                    style = MaterialTheme.typography.bodyMedium.merge(tabularDigits),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Добавить можно любого, кроме себя и удалённого аккаунта; имя задаётся в редакторе.
        if (!isContact && !isSelf && lastCall?.peerDeleted != true) {
            TextButton(onClick = { onName(person) }, enabled = !vm.busy) {
                Text("Добавить", color = palette.accent)
            }
        }
        if (lastCall != null) {
            HistoryRowButton(lastCall, person, start, blocked = blocked, vm)
        } else if (!isSelf) {
            TonalIconButton(
                Icons.Rounded.Call,
                "Аудиозвонок, ${person.name}",
                { start(person, false) },
                !blocked && vm.call?.terminal != false,
            )
        }
    }
}

/** The card and the name editor that a row opened; a card that a link or a search asked for opens here too. */
@Composable
internal fun PersonOverlays(
    vm: ConnectedViewModel,
    call: (ServerPerson, Boolean) -> Unit,
    cardId: MutableState<String?>,
    naming: MutableState<ServerPerson?>,
) {
    LaunchedEffect(vm.openCard) {
        vm.openCard?.let {
            cardId.value = it
            vm.openCard = null
        }
    }
    cardId.value?.let { id -> ContactSheet(vm, id, call) { cardId.value = null } }
    naming.value?.let { NameEditorDialog(vm, it) { naming.value = null } }
}
