/*
 * Shows the search field row, passing true unless a call exists whose terminal flag is false.
 */
package app.privetor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
public fun LazyItemScope.ContactsSearchItem(
  vm: ConnectedViewModel,
  search: () -> Unit,
  scan: () -> Unit,
) {
  PeopleSearchField(search, scan, vm.call?.terminal != false)
}
