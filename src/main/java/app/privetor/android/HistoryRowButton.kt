/*
 * Draws the call button of one history row, with the icon and label picked from the call's media,
 * and starts a call to the person with a video flag when pressed.
 */
package app.privetor.android

import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun HistoryRowButton(call: ServerCall, person: ServerPerson, start: (ServerPerson, Boolean) -> Unit, blocked: Boolean, vm: ConnectedViewModel) {
    // A call whose peer was deleted gets an empty spacer instead of a button.
    if (call.peerDeleted) {
        Spacer(Modifier)
        return
    }
    val icon = if (call.media == "video") Icons.Rounded.Videocam else Icons.Rounded.Call
    val label = if (call.media == "video") "Видеозвонок, " + person.name else "Аудиозвонок, " + person.name
    // Keyed on start, person and call, so the same lambda is reused until one of them changes.
    val onStart = remember(start, person, call) { { start(person, call.media == "video") } }
    // The button is off when blocked or while a current call has terminal false, and stays on when
    // there is no current call.
    val enabled = !blocked && (vm.call?.terminal ?: true)
    TonalIconButton(icon, label, onStart, enabled)
}
