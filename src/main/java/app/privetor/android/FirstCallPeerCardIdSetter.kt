/*
 * Callback that sets the card id to the peer of the first call for the view model's user; first
 * throws if calls is empty.
 */
package app.privetor.android

import androidx.compose.runtime.MutableState

internal class FirstCallPeerCardIdSetter(
    private val calls: List<ServerCall>,
    private val vm: ConnectedViewModel,
    private val cardId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        cardId.value = calls.first().peer(vm.userId)
    }
}
