/*
 * Renders the history contact at index through ContactRow, passing it a callback that opens this
 * item's card and one that puts a person into the naming state.
 */
package app.privetor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.HistoryScreenContactItem(
    items: List<ServerPerson>,
    vm: ConnectedViewModel,
    contacts: List<ServerPerson>,
    start: (ServerPerson, Boolean) -> Unit,
    cardId: MutableState<String?>,
    naming: MutableState<ServerPerson?>,
    index: Int
) {
    val item = items[index]
    val onName = remember { NamingStateSetter(naming) }
    // Keyed on item, so a reused slot opens the card of the row it now shows.
    val onOpen = remember(cardId, item) { CardIdSetter(item, cardId) }
    ContactRow(
        vm,
        item,
        index,
        contacts.size,
        start,
        onName,
        onOpen
    )
}
