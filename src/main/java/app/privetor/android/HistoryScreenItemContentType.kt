/*
 * Gives every history row a null content type.
 */
package app.privetor.android

internal class HistoryScreenItemContentType(
    private val items: List<ServerPerson>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
