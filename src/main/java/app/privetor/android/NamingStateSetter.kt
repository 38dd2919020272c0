/*
 * Callback that stores the given person in the shared naming state.
 */
package app.privetor.android

import androidx.compose.runtime.MutableState

internal class NamingStateSetter(
    private val naming: MutableState<ServerPerson?>
) : (ServerPerson) -> Unit {
    override fun invoke(person: ServerPerson) {
        naming.value = person
    }
}
