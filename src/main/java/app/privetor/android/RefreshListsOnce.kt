package app.privetor.android

import java.util.concurrent.CancellationException

internal suspend fun ConnectedViewModel.refreshListsOnce() {
    try {
        reloadLists()
    } catch (error: CancellationException) {
        // Отмену корутины не глотаем.
        throw error
    } catch (error: Exception) {
        // Сдвигаем отметку обновления назад, чтобы повторить проход раньше обычного.
        listsRefreshedAt = System.currentTimeMillis() - 50_000
        // Only an ApiFailure that ends the session is reported; other failures just retry sooner.
        if (error is ApiFailure && error.sessionOver) report(error)
    }
}
