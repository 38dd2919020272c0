/*
 * Same as NamingPersonSelector: stores the chosen person in the naming state.
 */
package app.privetor.android

import androidx.compose.runtime.MutableState

class NamingPersonSelectorAlt(
  private val naming: MutableState<ServerPerson?>,
) : (ServerPerson) -> Unit {
  override fun invoke(person: ServerPerson) {
    naming.value = person
  }
}
