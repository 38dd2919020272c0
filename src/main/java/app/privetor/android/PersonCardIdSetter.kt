/*
 * Callback that writes the id of a person fixed at construction into a shared card-id state.
 */
package app.privetor.android

import androidx.compose.runtime.MutableState

class PersonCardIdSetter(
  private val person: ServerPerson,
  private val cardId: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    cardId.value = person.id
  }
}
