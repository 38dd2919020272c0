/*
 * While signed in, reports each value as a 401 invalid_session failure with the message
 * "replaced". The value is used as its retry time, or null when it is empty.
 */
package app.privetor.android

import kotlinx.coroutines.flow.FlowCollector

internal class SessionFailureCollector(
    private val viewModel: ConnectedViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (viewModel.signedIn) {
            viewModel.report(
                ApiFailure(
                    status = 401,
                    code = "invalid_session",
                    message = "replaced",
                    retryAtIso = value.ifEmpty { null },
                ),
            )
        }
    }
}
