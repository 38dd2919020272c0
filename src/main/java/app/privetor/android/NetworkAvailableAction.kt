/*
 * Sets the view model's network state to true each time it runs.
 */
package app.privetor.android

internal class NetworkAvailableAction(
    private val viewModel: ConnectedViewModel,
) {
    fun run() {
        viewModel.networkState = true
    }
}
