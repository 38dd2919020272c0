/*
 * Renders one person's contact card as a modal bottom sheet, looking the person up through the
 * view model. The sheet shows the name, a copyable public ID, a status line, call and favorite/add
 * tiles, up to five calls from history, and block/remove actions. ContactSheet reads vm state on
 * each recomposition and keeps which dialog is open in saveable flags keyed by personId. User
 * choices go to vm methods or to the start and close callbacks. Notices, errors and the copy
 * confirmation all share one SnackbarHostState, which CapsuleHost draws over the bottom of the
 * sheet. CardTiles lays out the action tiles, and CardRow shapes rows in a segmented group by
 * index and count; CardAction and RowIcon build on CardRow.
 */
package app.privetor.android

import android.content.ClipData
import android.content.ClipboardManager
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Последние звонки с указанным человеком, не больше [limit]. */
fun recentCalls(
    history: List<ServerCall>,
    userId: String,
    personId: String,
    limit: Int = 5,
): List<ServerCall> =
    history.filter { it.peer(userId) == personId }.take(limit)

/**
 * Карточка контакта: переименование, подтверждения блокировки/удаления
 * и копирование ID.
 */
@Composable
fun ContactSheet(
    vm: ConnectedViewModel,
    personId: String,
    start: (ServerPerson, Boolean) -> Unit,
    close: () -> Unit,
) {
    // The card takes its name and public ID from vm.person(personId), whether or not the person is
    // in contacts.
    val person = vm.person(personId)
    // contact is null when personId is absent from vm.contacts; it decides the rename button, the
    // favorite-versus-add tile and the remove action.
    val contact = vm.contacts.firstOrNull { it.id == personId }
    val isContact = contact != null
    val isBlocked = vm.blocks.any { it.id == personId }
    // For the user's own card, the rename bar, the action tiles and the block/remove list are all
    // hidden.
    val isSelf = personId == vm.userId
    // Keeps only entries whose peer for this user is personId, up to five, in the order vm.history
    // holds them.
    val calls = recentCalls(vm.history, vm.userId, personId)
    // rememberSaveable: открытые диалоги переживают пересоздание Activity
    // и привязаны к своему personId.
    var naming by rememberSaveable(personId) { mutableStateOf(false) }
    // Both confirmation flags start false and are reset by their dialog's buttons and by
    // dismissal, so each dialog closes on any outcome.
    var confirmingBlock by rememberSaveable(personId) { mutableStateOf(false) }
    var confirmingRemove by rememberSaveable(personId) { mutableStateOf(false) }
    val context = LocalContext.current
    val view = LocalView.current
    // Remembered without a key, so the snackbar queue lives as long as this sheet stays in
    // composition.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // При включённом TalkBack сообщения держатся дольше.
    val talkBack = LocalContext.current.getSystemService(AccessibilityManager::class.java)
        ?.isTouchExplorationEnabled == true

    // Keyed on Unit, so the effect runs once per entry into composition; each open card adds one
    // to vm.openCards and takes it back on dispose.
    DisposableEffect(Unit) {
        vm.openCards++
        onDispose { vm.openCards-- }
    }

    // Уведомления VM показываются в капсуле карточки.
    LaunchedEffect(vm.notice) {
        // dismissNotice runs before showing; if it changes vm.notice, this effect restarts and
        // cancels its own coroutine. Launching in the remembered scope keeps the snackbar running
        // through that restart.
        vm.notice?.let { notice ->
            vm.dismissNotice()
            scope.launch {
                snackbarHostState.showSnackbar(
                    notice,
                    duration = if (talkBack) SnackbarDuration.Long else SnackbarDuration.Short,
                )
            }
        }
    }

    // Ошибки показываются, только когда не открыта ни одна форма.
    LaunchedEffect(vm.error, vm.openForms) {
        // Also keyed on vm.openForms, so an error that arrives while a form is open stays pending
        // and is shown once the count drops back to zero.
        if (vm.openForms == 0) vm.error?.let {
            vm.dismissError()
            scope.launch {
                snackbarHostState.showSnackbar(
                    it,
                    duration = if (talkBack) SnackbarDuration.Long else SnackbarDuration.Short,
                )
            }
        }
    }

    // Rename and add both set naming, so both open the same name editor for this person.
    if (naming) {
        NameEditorDialog(vm, person) { naming = false }
    }
    if (confirmingBlock) {
        // Confirming blocks the person but leaves the sheet open; status, tiles and actions then
        // follow whatever vm.blocks and vm.contacts hold on the next recomposition.
        AlertDialog(
            onDismissRequest = { confirmingBlock = false },
            title = { Text("Заблокировать?") },
            text = { Text("Звонки будут недоступны, контакт удалится. История звонков сохранится.") },
            confirmButton = {
                TextButton(
                    onClick = { confirmingBlock = false; vm.block(person, true) },
                    colors = ButtonDefaults.textButtonColors(contentColor = palette.destructive),
                ) { Text("Заблокировать") }
            },
            dismissButton = { TextButton(onClick = { confirmingBlock = false }) { Text("Отмена") } },
        )
    }
    // Only the remove confirmation closes the sheet, right after vm.removeContact, because the
    // card's contact-only content no longer applies.
    if (confirmingRemove) {
        AlertDialog(
            onDismissRequest = { confirmingRemove = false },
            title = { Text("Удалить из контактов?") },
            text = { Text("${person.name} исчезнет из контактов. История звонков сохранится.") },
            confirmButton = {
                TextButton(
                    onClick = { confirmingRemove = false; vm.removeContact(person); close() },
                    colors = ButtonDefaults.textButtonColors(contentColor = palette.destructive),
                ) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = { confirmingRemove = false }) { Text("Отмена") } },
        )
    }

    // Модальный sheet с grab handle, закрывается scrim/Back/свайпом.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // skipPartiallyExpanded opens the sheet fully at once; every dismiss path (scrim, Back, swipe)
    // goes through close.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
        containerColor = palette.surface,
        dragHandle = { Handle() },
    ) {
        // The Box lets CapsuleHost sit over the scrolling column, not after it.
        Box {

        // The 2dp spacing keeps segmented rows visually grouped; the column scrolls when the
        // content is taller than the sheet.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Контекст-бар: уточнить отображаемое имя.
            if (isContact && !isSelf) {
                // Disabled while vm.busy, so a rename can't start during another pending vm
                // operation.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = { naming = true }, enabled = !vm.busy) {
                        Text("Переименовать", color = palette.accent)
                    }
                }
            }

            // IDENTITY — крупное имя + публичный номер.
            Column(
                modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Long names wrap to at most three lines, then end with an ellipsis.
                Text(
                    person.name,
                    style = MaterialTheme.typography.displaySmall,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                // ID показывается, только если он остался после нормализации.
                normalizedPublicId(person.publicId)?.let { id ->
                    // Нажатие копирует ID в буфер обмена.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.clip(RoundedCornerShape(8.dp))
                            .clickable(
                                onClickLabel = "Скопировать ID",
                                role = Role.Button,
                                onClick = {
                                    context.getSystemService(ClipboardManager::class.java)
                                        .setPrimaryClip(ClipData.newPlainText("ID Privetor", id))
                                    view.feel(Haptic.SUCCESS)
                                    scope.launch {
                                        snackbarHostState.showSnackbar(
                                            "Скопировано",
                                            duration = if (talkBack) SnackbarDuration.Long else SnackbarDuration.Short,
                                        )
                                    }
                                },
                            )
                            .heightIn(min = 32.dp)
                            .padding(vertical = 4.dp),
                    ) {
                        // The raw normalized id is what gets copied; only the shown text goes
                        // through formattedPublicId.
                        Text(
                            "ID ${formattedPublicId(id)}",
                            style = MaterialTheme.typography.bodyMedium.merge(tabularDigits),
                            color = palette.textSecondary,
                        )
                        // No content description here, because the clickable's onClickLabel and
                        // the ID text already describe the row.
                        Icon(
                            Icons.Rounded.ContentCopy,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = palette.accent,
                        )
                    }
                }
                // Статус: свой контакт / заблокирован / нет в контактах.
                val status: String? = when {
                    // Order matters: self wins over everything, and blocked wins over
                    // not-in-contacts, so a blocked non-contact reads "Заблокирован". A plain
                    // contact gets null and no status line.
                    isSelf -> "Это ваш контакт"
                    isBlocked -> "Заблокирован"
                    !isContact -> "Нет в ваших контактах"
                    else -> null
                }
                // When there is no status, no text is laid out, so the identity block doesn't gain
                // an empty gap.
                if (status != null) {
                    Text(status, style = MaterialTheme.typography.bodyMedium, color = palette.textSecondary)
                }
            }

            // ACTION TILES — аудио, видео и избранное/добавление.
            if (!isBlocked && !isSelf) {
                // Звонить нельзя, пока идёт незавершённый звонок.
                val callBusy = vm.call?.terminal == false
                // callBusy is true only when vm.call exists and is not terminal; with no call,
                // vm.call?.terminal is null, so calling stays allowed.
                val canCall = !callBusy
                // Audio and video tiles are always present here; the third tile is either favorite
                // (for a contact) or add (for anyone else), so there are always three.
                val tiles = buildList {
                    // The sheet closes before the call starts, so the card isn't left open behind
                    // the call.
                    add(CardTile(Icons.Outlined.Call, "Аудио", "Аудиозвонок", canCall) {
                        close(); start(person, false)
                    })
                    add(CardTile(Icons.Outlined.Videocam, "Видео", "Видеозвонок", canCall) {
                        close(); start(person, true)
                    })
                    // Checking contact itself, not isContact, lets the compiler smart-cast it for
                    // contact.favorite and setFavorite.
                    if (contact != null) {
                        add(
                            CardTile(
                                if (contact.favorite) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                                "Избранное",
                                if (contact.favorite) "Убрать из избранного" else "В избранное",
                                !vm.busy,
                            ) { vm.setFavorite(contact, !contact.favorite) },
                        )
                    } else {
                        add(
                            CardTile(Icons.Outlined.PersonAdd, "Добавить", "Добавить в контакты", !vm.busy) {
                                // Adding goes through the name editor, so a new contact gets a
                                // display name at the moment it is added.
                                naming = true
                            },
                        )
                    }
                }
                CardTiles(tiles)
            }

            // RECENT CALLS — до 5 последних звонков с этим человеком.
            if (calls.isNotEmpty()) {
                // Rows here get no onClick, so CardRow adds no click handling; index and count
                // only pick each row's segment shape.
                SectionLabel("Недавние звонки", Modifier.padding(top = 8.dp))
                calls.forEachIndexed { i, c ->
                    val missed = outcome(c, vm.userId) == "Пропущенный"
                    CardRow(
                        index = i,
                        count = calls.size,
                    ) {
                        // missed comes from comparing outcome's text with "Пропущенный", so it
                        // depends on that exact string.
                        CallRowContent(call = c, vm = vm, missed = missed)
                    }
                }
            }

            // ACTION LIST — блокировка и удаление одной сегментированной группой.
            if (!isSelf) {
                // Separates the action group from the tiles or recent calls above it.
                Spacer(Modifier.height(14.dp))
                // Example: for a blocked non-contact, count is 1 and the unblock row is index 0 of
                // 1, a lone segment; for a contact, block is 0 of 2 and remove is 1 of 2.
                val actionCount = if (isContact) 2 else 1
                // Unblocking runs at once, while blocking first asks for confirmation through
                // confirmingBlock.
                if (isBlocked) CardAction(0, actionCount, Icons.Rounded.Block, "Разблокировать", palette.accent, palette.accent, !vm.busy) {
                    vm.block(person, false)
                } else {
                    CardAction(0, actionCount, Icons.Rounded.Block, "Заблокировать", palette.destructive, palette.destructive, !vm.busy) {
                        confirmingBlock = true
                    }
                }
                if (isContact) {
                    // Appears only for contacts, matching the count of 2 chosen above.
                    CardAction(1, actionCount, Icons.Rounded.Delete, "Удалить из контактов", palette.destructive, palette.destructive, !vm.busy) {
                        confirmingRemove = true
                    }
                }
            }
        }
            // Aligned to the Box's bottom center, so snackbars overlay the card's lower edge
            // whatever the scroll position.
            CapsuleHost(
                snackbarHostState,
                Modifier.align(Alignment.BottomCenter)
                    .padding(vertical = 8.dp),
            )
        }
    }
}

/**
 * description serves as both the click label and the content description; label is visual only and
 * hidden from accessibility in Tile.
 */
private data class CardTile(
    val icon: ImageVector,
    val label: String,
    val description: String,
    val enabled: Boolean,
    val action: () -> Unit,
)

/** Плитки действий: ряд одинаковой высоты, при крупном шрифте (fontScale ≥ 1.5) — колонка. */
@Composable
private fun CardTiles(tiles: List<CardTile>) {
    /**
     * Example: fontScale 1.3 gives the row of equal tiles, and 1.5 or more stacks full-width tiles
     * in a column.
     */
    val large = LocalDensity.current.fontScale >= 1.5f

    /**
     * A local composable that reads large from the enclosing scope, so both layouts share one tile
     * definition.
     */
    @Composable
    fun Tile(tile: CardTile, modifier: Modifier) {
        val shape = RoundedCornerShape(20.dp)
        // Clipping before the background and clickable keeps the background and ripple inside the
        // rounded shape; a disabled tile is drawn at 40% alpha.
        val tileModifier = Modifier.clip(shape).background(palette.surfaceSoft)
            .clickable(
                enabled = tile.enabled,
                onClickLabel = tile.description,
                role = Role.Button,
                onClick = tile.action,
            )
            .alpha(if (tile.enabled) 1f else 0.4f)
            .semantics { contentDescription = tile.description }
        // In the large layout the label may wrap to two lines beside the icon, since the row gives
        // it more width than a narrow tile.
        if (large) {
            // Крупный шрифт: иконка слева, подпись справа.
            Row(
                modifier = modifier.then(tileModifier).heightIn(min = 60.dp)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(tile.icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = palette.accent)
                // clearAndSetSemantics removes the visible label from accessibility, so TalkBack
                // announces only the tile's description once.
                Text(
                    tile.label,
                    Modifier.clearAndSetSemantics {},
                    color = palette.accent,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else {
            // Icon above label, both centered, with a 60dp minimum height so short labels still
            // give a sizable tap target.
            Column(
                modifier = modifier.then(tileModifier).heightIn(min = 60.dp)
                    .padding(horizontal = 4.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                    Icon(tile.icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = palette.accent)
                }
                // softWrap false with maxLines 1 keeps the label on one line with no ellipsis in
                // the narrow tile.
                Text(
                    tile.label,
                    Modifier.clearAndSetSemantics {},
                    color = palette.accent,
                    overflow = TextOverflow.Visible,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    if (large) {
        // Each tile spans the full width, one below another, 8dp apart.
        Column(
            modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (tile in tiles) {
                Tile(tile, Modifier.fillMaxWidth())
            }
        }
    } else {
        // IntrinsicSize.Min выравнивает плитки по самой высокой.
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min).padding(bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (tile in tiles) {
                // weight(1f) splits the width equally: three tiles with two 8dp gaps each get
                // (width − 16dp) / 3; fillMaxHeight stretches each one to the row's intrinsic
                // height.
                Tile(tile, Modifier.weight(1f).fillMaxHeight())
            }
        }
    }
}

/** Строка сегментированной группы; форма зависит от позиции в группе. */
@Composable
private fun CardRow(
    index: Int,
    count: Int,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // A row gets click handling only when onClick is given; with enabled false the clickable still
    // exists but ignores taps.
    val click = if (onClick != null) {
        Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick)
    } else {
        Modifier
    }
    // The clip uses segmentShape(index, count) before the background and click, so the fill and
    // ripple follow each segment's corners; disabled rows fade to 40% like tiles.
    Row(
        modifier = Modifier.fillMaxWidth().clip(segmentShape(index, count)).background(palette.surfaceSoft)
            .then(click)
            .alpha(if (enabled) 1f else 0.4f)
            .heightIn(min = 64.dp)
            .padding(start = 16.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** Action-row сегмента с собственной tap-целью. */
@Composable
private fun CardAction(
    index: Int,
    count: Int,
    icon: ImageVector,
    title: String,
    color: Color,
    tint: Color,
    enabled: Boolean,
    action: () -> Unit,
) {
    // Passing action as onClick makes the whole row the tap target; the title takes the remaining
    // width through weight(1f).
    CardRow(index, count, enabled, action) {
        RowIcon(icon = icon, tint = tint)
        Text(title, color = color, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
    }
}

/**
 * Draws a 22dp icon centered in a 24dp box, matching the icon size in the narrow tiles; it has no
 * content description, so the caller's text must describe the row.
 */
@Composable
internal fun RowIcon(icon: ImageVector, tint: Color) {
    Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
    }
}
