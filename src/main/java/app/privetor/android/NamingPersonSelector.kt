/*
 * Callback that stores the chosen person into a shared naming state.
 */
package app.privetor.android

import androidx.compose.runtime.MutableState

class NamingPersonSelector(
  private val naming: MutableState<ServerPerson?>,
) : (ServerPerson) -> Unit {
  override fun invoke(person: ServerPerson) {
    naming.value = person
  }
}
