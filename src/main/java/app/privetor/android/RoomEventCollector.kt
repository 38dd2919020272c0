/*
 * Applies events from one connected media room to the shared view model on behalf of one call. An
 * event is dropped once the view model holds a different room. Per-track encryption states drive
 * the own-track gate, frame recovery and encryption readiness. Track and participant changes rerun
 * encrypted subscriptions, and reconnects first hold own tracks and then regate them. A disconnect
 * or an unexpected failure reports the call's media as dropped.
 */
package app.privetor.android

import android.os.SystemClock

import io.livekit.android.e2ee.E2EEState
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class RoomEventCollector(
    private val viewModel: ConnectedViewModel,
    private val connectedRoom: Room,
    private val current: ServerCall,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        // Events from a room the view model no longer holds would act on another room's state, so
        // they are skipped.
        if (viewModel.room != connectedRoom) return
        try {
            when (value) {
                // State for a stale call, a closed room or a replaced publication or track is ignored.
                is RoomEvent.TrackE2EEStateEvent ->
                    if (encryptionFailureIsCurrent(current.id, viewModel.call, viewModel.ending) &&
                        connectedRoom.state != Room.State.DISCONNECTED &&
                        value.participant.trackPublications[value.publication.sid] === value.publication &&
                        value.publication.track === value.track
                    ) {
                        // NEW is ignored, and any state other than OK, NEW or DECRYPTION_FAILED
                        // fails the encrypted call.
                        when (value.state) {
                            E2EEState.OK -> {
                                (value.publication as? LocalTrackPublication)?.let {
                                    // The sid is marked OK before the gate is re-evaluated, so
                                    // this pass already counts the confirmed track.
                                    viewModel.ownGate.ok(it.sid)
                                    viewModel.gateOwnTracks(connectedRoom)
                                }
                                // Only remote audio from the identity named as peer by the
                                // encryption state counts as peer audio. Every other publication
                                // is marked healthy.
                                if (value.publication is RemoteTrackPublication &&
                                    value.publication.kind == Track.Kind.AUDIO &&
                                    value.participant.identity?.value == viewModel.encryption.peerIdentity
                                ) {
                                    viewModel.frameRecovery.peerAudioOk(value.publication.sid)
                                } else {
                                    viewModel.frameRecovery.healthy(value.publication.sid)
                                }
                                // Readiness is recomputed after every OK. While media is
                                // restoring, subscriptions are retried as soon as a track
                                // decrypts.
                                viewModel.updateEncryptionReady(connectedRoom)
                                if (viewModel.mediaStatus == RESTORING) {
                                    viewModel.subscribeEncrypted(connectedRoom)
                                }
                            }
                            E2EEState.NEW -> Unit
                            E2EEState.DECRYPTION_FAILED -> {
                                // A remote failure goes to frame recovery, stamped with the
                                // monotonic elapsed-since-boot clock, rather than ending the call.
                                // A local failure fails the whole encrypted call.
                                if (value.publication is RemoteTrackPublication) {
                                    viewModel.frameRecovery.failed(
                                        trackSid = value.publication.sid,
                                        at = SystemClock.elapsedRealtime(),
                                    )
                                } else {
                                    viewModel.failEncryptedCall(current.id)
                                }
                            }
                            else -> viewModel.failEncryptedCall(current.id)
                        }
                    }
                is RoomEvent.Connected,
                is RoomEvent.TrackSubscribed,
                is RoomEvent.TrackUnsubscribed,
                is RoomEvent.TrackMuted,
                is RoomEvent.TrackUnmuted,
                is RoomEvent.TrackPublished,
                is RoomEvent.TrackUnpublished,
                is RoomEvent.ParticipantConnected,
                is RoomEvent.ParticipantDisconnected,
                -> {
                    // A local publication is passed to the view model before subscriptions are
                    // synced, so the new own track is known to it first.
                    if (value is RoomEvent.TrackPublished &&
                        value.participant is LocalParticipant
                    ) {
                        val publication = value.publication as? LocalTrackPublication
                        publication?.let { viewModel.ownPublished(connectedRoom, it) }
                    }
                    // Remote video is refreshed only when the subscription pass returns true.
                    if (viewModel.subscribeEncrypted(connectedRoom)) {
                        viewModel.refreshRemoteVideo(connectedRoom)
                    }
                }
                is RoomEvent.Reconnecting -> {
                    // On reconnecting, own tracks are held, and readiness, subscriptions and frame
                    // recovery are reset. Each is rebuilt after Reconnected or a later OK state.
                    viewModel.holdOwnTracks()
                    viewModel.encryptionReady = false
                    viewModel.subscriptions.clear()
                    viewModel.frameRecovery.clear()
                    // A call marked as returning keeps its status instead of showing RESTORING.
                    if (viewModel.returningCall != current.id) {
                        viewModel.mediaStatus = RESTORING
                    }
                }
                is RoomEvent.Reconnected -> {
                    viewModel.gateOwnTracks(connectedRoom)
                    // Clears the status set while reconnecting, with the same returning-call
                    // exception, then resubscribes as after a track change.
                    if (viewModel.returningCall != current.id) viewModel.mediaStatus = ""
                    if (viewModel.subscribeEncrypted(connectedRoom)) {
                        viewModel.refreshRemoteVideo(connectedRoom)
                    }
                }
                is RoomEvent.Disconnected -> viewModel.mediaDropped(
                    current.id,
                    mediaRemovedByServer(value.reason),
                )
                else -> Unit
            }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so the collecting coroutine still stops.
            throw cause
        } catch (_: Exception) {
            // Any other failure drops media as non-terminal, but only while this room is still the
            // current one.
            if (viewModel.room == connectedRoom) viewModel.mediaDropped(current.id, terminal = false)
        }
    }
}
