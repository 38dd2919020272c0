/*
 * Reads the cached email for this owner on the view model's server.
 */
package app.privetor.android

internal class KnownEmailLoader(
    private val viewModel: ConnectedViewModel,
    private val owner: String,
) {
    fun load(): String? = viewModel.localCache.email(viewModel.server, owner)
}
