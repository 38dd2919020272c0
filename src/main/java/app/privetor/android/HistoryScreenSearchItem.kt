/*
 * Shows the people search field, which is enabled unless a current call has terminal false.
 */
package app.privetor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.HistoryScreenSearchItem(search: () -> Unit, scan: () -> Unit, vm: ConnectedViewModel) {
    PeopleSearchField(search, scan, vm.call?.terminal != false)
}
