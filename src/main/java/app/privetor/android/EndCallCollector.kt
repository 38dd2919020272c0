/*
 * Ends the view model's call each time a value is emitted.
 */
package app.privetor.android

import kotlinx.coroutines.flow.FlowCollector

internal class EndCallCollector(
    private val viewModel: ConnectedViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) = viewModel.endCall()
}
