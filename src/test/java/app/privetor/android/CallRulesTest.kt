/*
 * Checks the call rules as plain functions on ServerCall values, with no server or screen
 * involved. Tones, unreached results, audio routing and which updates apply are each asserted case
 * by case from one ServerCall builder. The last two tests drive RoomEventCollector and
 * MediaSyncLoop against a mocked ConnectedViewModel and LiveKit Room, so they check only which
 * view-model calls happen.
 */
package app.privetor.android

import android.os.SystemClock
import io.livekit.android.e2ee.E2EEState
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.kotlin.any
import org.mockito.kotlin.doReturn
import org.mockito.kotlin.mock
import org.mockito.kotlin.never
import org.mockito.kotlin.times
import org.mockito.kotlin.verify
import org.mockito.kotlin.whenever
import org.robolectric.RobolectricTestRunner

/** Call rules: tones, unreached texts, audio routes, which call states apply, and the media room's collectors. */
@RunWith(RobolectricTestRunner::class)
class CallRulesTest {
    /**
     * Builds call c1 between me and bob, with me as callee whenever the caller is not me. The ring
     * deadline is ring milliseconds past serverClock.now(), so ring = -1 yields a deadline already
     * gone.
     */
    private fun call(state: String = "ringing", reason: String? = null, received: String? = null, connected: String? = null,
                     caller: String = "me", ring: Long = 30_000, version: Long = 1) = ServerCall(
        "c1", caller, if (caller == "me") "bob" else "me", "", "", state, reason, "audio", "", received, connected,
        Instant.ofEpochMilli(serverClock.now() + ring).toString(), version, false,
    )

    @Test
    fun tones_ringingHangupAndUnreached() {
        // An outgoing ringing c1 gives CONNECTING before the callee reports receipt. After receipt
        // it is still CONNECTING with 800 as the last argument and RINGBACK with 1000, and null
        // once the deadline has passed; incoming calls and other ids get none.
        assertEquals(RingingTone.CONNECTING, call().ringingTone("c1", "me", null))
        assertEquals(RingingTone.CONNECTING, call(received = "t").ringingTone("c1", "me", 800))
        assertEquals(RingingTone.RINGBACK, call(received = "t").ringingTone("c1", "me", 1_000))
        assertNull(call(received = "t", ring = -1).ringingTone("c1", "me", 1_000))
        assertNull(call(caller = "bob").ringingTone("c1", "me", null))
        assertNull(call().ringingTone("c2", "me", null))
        // The busy tone on hang-up plays only for a completed call ended from the other side, not
        // for one ended here nor for a declined one.
        assertEquals(CallTone.busy, call("ended", "completed").hangupTone(endedHere = false))
        assertNull(call("ended", "completed").hangupTone(endedHere = true))
        assertNull(call("ended", "declined").hangupTone(endedHere = false))
        // Unreached applies only to the caller of a call that never connected. Unavailable and
        // unanswered give UNAVAILABLE with the unreachable tone unless the callee got the call,
        // declined gives BUSY with the busy tone, and cancelled gives nothing.
        assertEquals(UNAVAILABLE, call("ended", "unavailable").unreached("me")?.first)
        assertEquals(UNAVAILABLE to CallTone.unreachable, call("ended", "no_answer").unreached("me"))
        assertNull(call("ended", "no_answer", received = "t").unreached("me"))
        assertEquals(BUSY to CallTone.busy, call("ended", "declined").unreached("me"))
        assertNull(call("ended", "completed", connected = "t").unreached("me"))
        assertNull(call("ended", "unavailable", caller = "bob").unreached("me"))
        assertNull(call("ended", "cancelled").unreached("me"))
    }

    @Test
    fun audio_manualRouteAndToggle() {
        val headset = { d: String -> d.startsWith("head") }
        val two = listOf("ear", "speaker")
        // The toggle flips between exactly two outputs; with a third present it offers no target.
        assertEquals("speaker", audioToggleTarget(two, "ear"))
        assertNull(audioToggleTarget(two + "headset", "ear"))
        // With a manual speaker choice, a headset newly appearing in the list wins unless it is in
        // the fourth argument's set. A headset already listed before keeps the choice, losing the
        // speaker clears it, and an unchanged list keeps it even when it is not listed.
        assertEquals("headset", manualAudio("speaker", two, two + "headset", emptySet(), headset))
        assertEquals("speaker", manualAudio("speaker", two, two + "headset", setOf("headset"), headset))
        assertEquals("speaker", manualAudio("speaker", two + "headset", two + "headset", emptySet(), headset))
        assertNull(manualAudio("speaker", two, listOf("ear"), emptySet(), headset))
        assertEquals("speaker", manualAudio("speaker", listOf("ear"), listOf("ear"), emptySet(), headset))
    }

    @Test
    fun applying_newerStatesAndPendingEnd() {
        // Updates apply when nothing is held, when the version is higher, or when the id differs;
        // an equal or lower version of the same call is dropped.
        assertTrue(shouldApplyCall(null, call()))
        assertTrue(shouldApplyCall(call(), call(version = 2)))
        assertFalse(shouldApplyCall(call(version = 2), call(version = 2)))
        assertFalse(shouldApplyCall(call(version = 2), call()))
        assertTrue(shouldApplyCall(call(version = 2), call().copy(id = "c2")))
        // callEnding is true only when the pending id is non-empty, matches the call's id and a
        // call is present.
        assertTrue(callEnding("c1", call()))
        assertFalse(callEnding("", call()))
        assertFalse(callEnding("c2", call()))
        assertFalse(callEnding("c1", null))
    }

    @Test
    fun roomEvents_staleRoomAndDecryptionFailures() = runBlocking {
        val room = mock<Room> { on { state } doReturn Room.State.CONNECTED }
        val current = call("connected")
        val recovery = FrameRecovery()
        val vm = mock<ConnectedViewModel> {
            on { this.room } doReturn room
            on { call } doReturn current
            on { frameRecovery } doReturn recovery
        }
        // Emits a DECRYPTION_FAILED event for publication t1 through a fresh collector bound to
        // the view model, the given room and the connected call.
        suspend fun failed(publication: TrackPublication, from: Room = room) {
            val track = mock<Track>()
            val who = mock<Participant> { on { trackPublications } doReturn mapOf("t1" to publication) }
            whenever(publication.sid).thenReturn("t1")
            whenever(publication.track).thenReturn(track)
            RoomEventCollector(vm, from, current).emit(RoomEvent.TrackE2EEStateEvent(from, track, publication, who, E2EEState.DECRYPTION_FAILED))
        }
        // An event from another room changes nothing. A remote track's failure in the current room
        // is only queued in FrameRecovery, which lists it as stale when asked 3 s later, while a
        // local track's failure fails call c1.
        failed(mock<LocalTrackPublication>(), from = mock())
        verify(vm, never()).failEncryptedCall(any())
        failed(mock<RemoteTrackPublication>())
        assertEquals(setOf("t1"), recovery.stale(SystemClock.elapsedRealtime() + 3_000))
        verify(vm, never()).failEncryptedCall(any())
        failed(mock<LocalTrackPublication>())
        verify(vm).failEncryptedCall("c1")
    }

    @Test
    fun mediaSync_stopsWhenTheRoomChanges() = runBlocking {
        val room = mock<Room>()
        val vm = mock<ConnectedViewModel> {
            // The room getter returns the loop's room once and then another mock, so the loop sees
            // the room change after one pass; the timeout fails the test if the loop never stops.
            on { this.room }.doReturn(room, mock())
            onBlocking { subscribeEncrypted(room) } doReturn true
        }
        withTimeout(5_000) { MediaSyncLoop(vm, room, call("connected")).run(this) }
        verify(vm, times(1)).samplePeerAudio(room)
        verify(vm, times(1)).syncMicrophone(room)
    }
}
