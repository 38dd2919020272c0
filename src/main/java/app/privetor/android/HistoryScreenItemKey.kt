/*
 * Builds a lazy list key by passing the index and its item to key.
 */
package app.privetor.android

internal class HistoryScreenItemKey(
    private val key: (Int, ServerPerson) -> Any,
    private val items: List<ServerPerson>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
