package app.privetor.android

import io.livekit.android.room.Room

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class MediaSyncLoop(
    private val viewModel: ConnectedViewModel,
    private val connectedRoom: Room,
    private val current: ServerCall,
) {
    /**
     * Once a second, samples peer audio and syncs subscriptions, microphone, own tracks,
     * camera side and remote video while the room stays current; an unexpected failure
     * drops the call's media.
     */
    suspend fun run(scope: CoroutineScope) {
        // Nothing runs if the scope is already cancelled or this room was replaced.
        if (!scope.isActive || viewModel.room != connectedRoom) return
        try {
            viewModel.samplePeerAudio(connectedRoom)
            while (true) {
                // The loop ends as soon as subscribeEncrypted returns false.
                if (!viewModel.subscribeEncrypted(connectedRoom)) break
                viewModel.syncMicrophone(connectedRoom)
                viewModel.gateOwnTracks(connectedRoom)
                viewModel.syncCameraSide()
                viewModel.refreshRemoteVideo(connectedRoom)
                // The room and the scope are checked again after each one-second sleep, before
                // audio is sampled.
                delay(1_000)
                if (!scope.isActive || viewModel.room != connectedRoom) break
                viewModel.samplePeerAudio(connectedRoom)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            // Media is dropped non-terminally, and only while this room is still current.
            if (viewModel.room == connectedRoom) viewModel.mediaDropped(current.id, terminal = false)
        }
    }
}
