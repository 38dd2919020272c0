package app.privetor.android

import com.twilio.audioswitch.AudioDevice

const val RING_DELAY_MILLIS = 1_000L

const val BUSY = "Занято"
const val UNAVAILABLE = "Абонент недоступен"

fun ServerCall.shouldPlayRingback(expectedId: String, userId: String, now: Long = serverClock.now()) =
    id == expectedId &&
        callerId == userId &&
        state == "ringing" &&
        receivedAt != null &&
        remainingRingMillis(now) > 0

fun ServerCall.ringingTone(
    expectedId: String,
    userId: String,
    deliveredFor: Long?,
    now: Long = serverClock.now(),
): RingingTone? {
    // Returns null unless this is the user's own outgoing call, still ringing, with ring time
    // left.
    if (id != expectedId || callerId != userId || state != "ringing" ||
        remainingRingMillis(now) <= 0
    ) {
        return null
    }
    // Ringback needs a recorded delivery lasting at least RING_DELAY_MILLIS. A call delivered 800
    // ms ago still plays CONNECTING.
    return if (
        shouldPlayRingback(expectedId, userId, now) &&
        deliveredFor != null &&
        deliveredFor >= RING_DELAY_MILLIS
    ) {
        RingingTone.RINGBACK
    } else {
        RingingTone.CONNECTING
    }
}

// A completed call that the other side ended plays the busy tone; none when this device hung up.
fun ServerCall.hangupTone(endedHere: Boolean): CallTone? {
    if (!terminal || reason != "completed" || endedHere) return null
    return CallTone.busy
}

fun ServerCall.unreached(userId: String): Pair<String, CallTone>? {
    // Only outgoing calls that ended without ever connecting produce a message and tone.
    if (!terminal || callerId != userId || connectedAt != null) return null
    // An unanswered ring that reached the callee shows nothing. One never delivered counts as
    // unavailable.
    return when (reason) {
        "unavailable", "session_ended" -> UNAVAILABLE to CallTone.unreachable
        "no_answer" -> if (receivedAt == null) UNAVAILABLE to CallTone.unreachable else null
        "declined", "filtered" -> BUSY to CallTone.busy
        else -> null
    }
}

fun audioDeviceLabel(device: AudioDevice?) =
    when (device) {
        is AudioDevice.BluetoothHeadset -> device.name.ifBlank { "Bluetooth" }
        is AudioDevice.WiredHeadset -> "Наушники"
        is AudioDevice.Speakerphone -> "Динамик"
        is AudioDevice.Earpiece -> "Телефон"
        else -> "Звук"
    }

// With more than two routes, the button shows the current route when it is a headset.
fun <T> audioButtonHeadset(
    devices: List<T>,
    current: T?,
    isHeadset: (T) -> Boolean,
): T? = current?.takeIf { devices.size > 2 && isHeadset(it) }

// The speaker button is a plain toggle only while the call has exactly the
// two routes it could flip between.
fun <T> audioToggleTarget(devices: List<T>, current: T?): T? =
    devices.takeIf { it.size == 2 }?.firstOrNull { it != current }

// The route the service should apply for this selection. A newly seen headset
// takes precedence over the request; a requested route that was offered before
// but is no longer available is dropped.
fun <T> manualAudio(
    requested: T?,
    previous: List<T>,
    devices: List<T>,
    known: Set<T>,
    isHeadset: (T) -> Boolean,
): T? {
    // Only a headset that is in neither previous nor known overrides the request, and the first
    // such one wins.
    val newHeadset = devices.firstOrNull { isHeadset(it) && it !in previous && it !in known }
    if (newHeadset != null) return newHeadset
    // A requested route that was never in previous is passed through unchanged.
    if (requested in previous && requested !in devices) return null
    return requested
}

val AudioDevice.isHeadset
    get() = this is AudioDevice.BluetoothHeadset || this is AudioDevice.WiredHeadset

// Headsets first; then the speaker for video calls, the earpiece for audio calls.
fun preferredAudioDevices(video: Boolean) = listOf(
    AudioDevice.BluetoothHeadset::class.java,
    AudioDevice.WiredHeadset::class.java,
    if (video) AudioDevice.Speakerphone::class.java else AudioDevice.Earpiece::class.java,
    if (video) AudioDevice.Earpiece::class.java else AudioDevice.Speakerphone::class.java,
)
