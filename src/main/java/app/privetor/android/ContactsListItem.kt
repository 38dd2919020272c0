/*
 * Renders the contacts list's placeholder row: a retry error when offline before the lists have
 * loaded, a loading card while waiting, or an empty-state card offering search, scan and invite.
 */
package app.privetor.android

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
public fun LazyItemScope.ContactsListItem(
  vm: ConnectedViewModel,
  search: () -> Unit,
  scan: () -> Unit,
  inviteState: MutableState<Boolean>,
) {
  // Being offline matters only before the lists load; once they are loaded, the offline case falls
  // through to the empty card.
  if (!vm.listsLoaded && vm.offline) {
    FormError("Нет связи с сервером", "Повторить" to vm::refresh)
  } else {
    if (!vm.listsLoaded) {
      QuietCard("Загружаем контакты…")
    } else {
      SoftCard() { 
        Text(text="Нет контактов", style=MaterialTheme.typography.titleLarge)
        Spacer(modifier=Modifier.height(6.dp))
        // Invite only sets the caller-owned flag to true; the code that reads that flag decides
        // what happens.
        PersonFinderButtons(search, scan, onInvite = {
              inviteState.value = true
            })
      }
    }
  }
}
