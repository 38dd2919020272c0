/*
 * Draws the current connected tab, chosen by a shared integer index.
 */
package app.privetor.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
public fun ConnectedPrivetorAppTabContent(
  vm: ConnectedViewModel,
  openSearch: () -> Unit,
  scanner: () -> Unit,
  call: (ServerPerson, Boolean) -> Unit,
  tabState: MutableIntState,
) {
  // 0 shows history and 1 shows contacts; any other value, even a negative one, shows the profile.
  when (tabState.intValue) {
    0 -> HistoryScreen(vm, openSearch, scanner, call)
    1 -> ContactsScreen(vm, openSearch, scanner, call)
    else -> ProfileScreen(vm)
  }
}
