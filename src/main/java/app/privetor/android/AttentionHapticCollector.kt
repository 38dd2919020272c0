/*
 * Triggers the attention haptic on the view model for each true value and ignores false.
 */
package app.privetor.android

import kotlinx.coroutines.flow.FlowCollector

internal class AttentionHapticCollector(
    private val viewModel: ConnectedViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) viewModel.feel(Haptic.ATTENTION)
    }
}
