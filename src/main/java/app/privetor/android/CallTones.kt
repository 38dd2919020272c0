package app.privetor.android

import com.twilio.audioswitch.AudioDevice
import io.livekit.android.events.DisconnectReason

/** What the caller hears while the call rings. */
enum class RingingTone { CONNECTING, RINGBACK }

/** What is heard once a call ended without the other side. */
@Suppress("EnumEntryName")
enum class CallTone { busy, unreachable }

/** The backdrop light of the call screens, picked anew for each call. */
enum class CallLight(val argb: Long) {
    DAWN(0xFF3D2C5E), SEA(0xFF1E4D5C), FOREST(0xFF24503A), EMBER(0xFF5C2E24);

    companion object {
        fun random() = entries.random()
    }
}

/** The cancel button's label: «Завершить» once the call reached the callee, «Отмена» before. */
fun outgoingEndLabel(call: ServerCall?) = if (call?.receivedAt != null) "Завершить" else "Отмена"

/** An encryption failure counts only for the call that is current and not being ended here. */
fun encryptionFailureIsCurrent(callId: String, call: ServerCall?, ending: String?) =
    call?.id == callId && !call.terminal && ending != callId

/** True when the media server itself took this device out of the room. */
fun mediaRemovedByServer(reason: DisconnectReason?) =
    reason == DisconnectReason.PARTICIPANT_REMOVED || reason == DisconnectReason.ROOM_DELETED ||
        reason == DisconnectReason.DUPLICATE_IDENTITY

fun isHeadset(device: AudioDevice) = device.isHeadset
