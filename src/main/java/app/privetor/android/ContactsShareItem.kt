/*
 * Shows the own-card row in the contacts list; its share action sets a caller-owned flag.
 */
package app.privetor.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
public fun LazyItemScope.ContactsShareItem(
  vm: ConnectedViewModel,
  favorites: List<ServerPerson>,
  shareState: MutableState<Boolean>,
) {
  // The bottom padding is 16dp when favorites is empty and 2dp otherwise.
  OwnCardRow(vm, Modifier.padding(bottom=if (favorites.isEmpty()) 16.dp else 2.dp), onShare = {
        shareState.value = true
      })
}
