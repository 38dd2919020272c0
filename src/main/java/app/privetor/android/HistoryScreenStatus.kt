/*
 * Picks the list status card: an offline error with a retry before the lists load, then a loading
 * card, then an empty-state card with a search action.
 */
package app.privetor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.HistoryScreenStatus(vm: ConnectedViewModel, search: () -> Unit) {
    when {
        !vm.listsLoaded && vm.offline -> FormError(
            "Нет связи с сервером",
            "Повторить" to vm::refresh
        )
        !vm.listsLoaded -> QuietCard("Загружаем звонки…")
        else -> QuietCard("Здесь появятся звонки", action = "Найти человека" to search)
    }
}
