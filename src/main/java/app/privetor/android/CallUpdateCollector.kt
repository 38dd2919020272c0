/*
 * Passes a server call update to the view model only when a user id is set and that user is the
 * caller or callee, then wakes polling without suspending.
 */
package app.privetor.android

import kotlinx.coroutines.flow.FlowCollector

internal class CallUpdateCollector(
    private val viewModel: ConnectedViewModel,
) : FlowCollector<ServerCall> {
    override suspend fun emit(value: ServerCall) {
        if (viewModel.userId.isNotEmpty() && (value.callerId == viewModel.userId || value.calleeId == viewModel.userId)) {
            viewModel.applyCall(value)
            viewModel.pollWake.trySend(Unit)
        }
    }
}
