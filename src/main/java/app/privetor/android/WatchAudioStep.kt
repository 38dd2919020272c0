package app.privetor.android

import androidx.compose.runtime.MutableState
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.audio.AudioSwitchHandler

// One step of keeping the audio output in line with the device list and an explicit pick.
internal fun watchAudioStep(
    handler: AudioSwitchHandler,
    current: () -> Boolean,
    model: ConnectedViewModel,
    previous: MutableState<List<AudioDevice>>,
) {
    // runCatching is inline, so the `return` below leaves watchAudioStep. Any exception from the
    // handler or model ends this step silently.
    runCatching {
        val devices = handler.availableAudioDevices
        var selected = handler.selectedAudioDevice
        // An empty device list changes nothing, so the known set and previous list survive a
        // momentary empty report.
        if (!current() || devices.isEmpty()) return
        val target =
            model.requestedAudio?.let {
                manualAudio(it, previous.value, devices, model.knownAudio, ::isHeadset)
            }

        // Always overwritten, so a null result clears the pick.
        model.requestedAudio = target
        // Re-apply an explicit pick that is available but not the selected device.
        if (target != null && target != selected && target in devices) {
            handler.selectDevice(target)
        }
        // Devices gone since the last step are forgotten; the current ones become known.
        val dead = previous.value.filter { it !in devices }.toSet()
        model.knownAudio = (model.knownAudio - dead) + devices
        previous.value = devices
        // A pick that is a headset no longer in the list is not reported as selected.
        target?.takeIf { it in devices || !isHeadset(it) }?.let { selected = it }
        model.setAudioDevices(devices)
        model.setAudioDevice(selected)
    }
}
