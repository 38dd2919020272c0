/*
 * Callback that, when invoked, copies the given person's id into the shared card id state.
 */
package app.privetor.android

import androidx.compose.runtime.MutableState

internal class CardIdSetter(
    private val person: ServerPerson,
    private val cardId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        cardId.value = person.id
    }
}
