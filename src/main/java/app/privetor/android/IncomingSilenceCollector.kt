/*
 * Sets the view model's incoming-silenced flag when the emitted id equals its current call's id.
 */
package app.privetor.android

import kotlinx.coroutines.flow.FlowCollector

internal class IncomingSilenceCollector(
    private val viewModel: ConnectedViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (viewModel.call?.id == value) viewModel.incomingSilenced = true
    }
}
