/*
 * Exercises the call-push path under Robolectric: a push carrying a call JSON goes through the
 * messaging service, which posts a notification, hands the call to the running app and leads to a
 * fetch that reports receipt to the server. Each test first calls start, which grants audio and
 * notification permissions, creates the accounts me and bob, and either signs in through the UI or
 * saves a session straight through the API; the lateinit fields are usable only after that.
 * Helpers then drive unique work named action:id, either through WorkManager (run) or by calling
 * the worker in place (doWork). Results are read back from the server's call object and the posted
 * notifications.
 */
package app.privetor.android

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.NetworkState
import androidx.work.workDataOf
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.kotlin.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Call pushes, the push worker and their rules. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * An empty rule: App(compose) launches the activity itself, and the rule only supplies the
     * Compose test hooks.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs App.closeOpened after every test, whichever way the test ended.
     */
    @After fun close() = App.closeOpened()
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks WorkManager for its instance at that moment rather than keeping
     * one.
     */
    private val work get() = WorkManager.getInstance(ctx)
    private lateinit var app: App
    private lateinit var me: String
    private lateinit var bob: String

    /**
     * With open true the UI is driven to a signed-in screen. With open false a session from the
     * login endpoint is saved with no UI, for tests that call the push code directly. Both paths
     * sign in as me with deviceId d1.
     */
    private fun start(open: Boolean = true) {
        shadowOf(ctx).grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS)
        app = App(compose)
        me = Stand.account("me@x.example", "Me").getString("id")
        bob = Stand.account("bob@x.example", "Bob").getString("id")
        if (open) app.launch().signIn("me@x.example") else PrivetorRuntime.api(ctx).saveSession(
            Stand.send("/v1/auth/email/login", JSONObject().put("email", "me@x.example").put("password", "password1").put("deviceId", "d1")),
        )
    }

    /**
     * Lazy, so Bob logs in on first use; in every test that use comes after start has created his
     * account.
     */
    private val bobToken by lazy { Stand.login("bob@x.example") }

    /**
     * Bob starts an audio call to me; the returned server call JSON supplies the id the tests pass
     * around.
     */
    private fun bobCalls() = Stand.send("/v1/calls", JSONObject().put("calleeId", me).put("media", "audio"), bobToken)

    /**
     * Reads the server's current call object as Bob, the caller, so fields such as receivedAt,
     * reason and state can be checked.
     */
    private fun server(id: String) = Stand.send("/v1/calls/$id", token = bobToken)

    private fun service() = Robolectric.buildService(PrivetorMessagingService::class.java).create().get()

    /**
     * Builds the push the messaging service would receive: the call JSON as a string plus callId,
     * sentAt and recipientId. The to and id parameters default to me and the call's own id;
     * pushRules overrides them with another recipient or a malformed id.
     */
    private fun push(call: JSONObject, to: String = me, id: String = call.getString("id")) = service().onMessageReceived(
        RemoteMessage(Bundle().apply {
            putString("callId", id); putString("sentAt", Instant.now().toString())
            putString("call", call.toString()); putString("recipientId", to)
        }),
    )

    /**
     * Every notification posted so far, as recorded by the NotificationManager shadow.
     */
    private fun notes() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Cancelled entries are dropped so an earlier, replaced enqueue under the same unique name
     * does not count; names look like "incoming:<id>" or "register:" when the id is empty.
     */
    private fun infos(name: String) = work.getWorkInfosForUniqueWork(name).get().filter { it.state != WorkInfo.State.CANCELLED }

    /** Robolectric's network lacks the validated capability, and WorkManager outlives a test's application. */
    private fun online() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Both the platform shadow and WorkManager's own tracker are updated. The next line writes
        // connected, validated, unmetered and not roaming straight into the tracker, which
        // network-constrained work reads.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        (work as WorkManagerImpl).trackers.networkStateTracker.state = NetworkState(true, true, false, true)
    }

    /**
     * The signout action is not enqueued here, because vm.signOut queues it; run then only waits.
     * It waits until every non-cancelled entry under action:id has finished and returns the state
     * of the single one; single() fails if more than one is left.
     */
    private fun run(action: String, id: String = ""): WorkInfo.State {
        if (action != "signout") PrivetorPush.enqueue(ctx, action, id)
        app.await { infos("$action:$id").let { it.isNotEmpty() && it.all { i -> i.state.isFinished } } }
        return infos("$action:$id").single().state
    }

    /**
     * Calls the worker's doWork in place, without WorkManager, so attempt becomes the run attempt
     * count the worker sees. The executor runs tasks on the calling thread, and the remaining
     * collaborators are mocks.
     */
    private fun doWork(action: String, id: String, attempt: Int = 0) = runBlocking {
        PrivetorPushWorker(ctx, WorkerParameters(
            UUID.randomUUID(), workDataOf("action" to action, "callId" to id), emptyList(), WorkerParameters.RuntimeExtras(),
            attempt, 0, { it.run() }, Dispatchers.Default, mock(), mock(), mock(), mock(),
        )).doWork()
    }

    @Test
    fun callPush_notifiesTellsAppAndFetchReportsReceipt() {
        start()
        val call = bobCalls()
        val id = call.getString("id")
        // The notification carries the app title, and the open app's view model takes over the
        // call from the same push.
        push(call)
        assertEquals("Privetor", notes().single().extras.getString(Notification.EXTRA_TITLE))
        app.await { app.vm.call?.id == id }
        // Receipt reaches the server only once the network is online; receivedAt then appears on
        // Bob's view of the call.
        online()
        app.await { server(id).nullable("receivedAt") != null }
    }

    @Test
    fun worker_runsEachAction() {
        start()
        online()
        var id = bobCalls().getString("id")
        // Each action runs as real queued work: incoming both records receipt on the server and
        // posts a notification, and decline sets the reason declined.
        assertEquals(WorkInfo.State.SUCCEEDED, run("incoming", id))
        assertTrue(server(id).nullable("receivedAt") != null && notes().isNotEmpty())
        assertEquals(WorkInfo.State.SUCCEEDED, run("decline", id))
        assertEquals("declined", server(id).optString("reason"))
        id = bobCalls().getString("id")
        // pendingEnd names the call whose end is still owed; a successful end work clears it to
        // the empty string.
        app.vm.settings.pendingEnd = id
        assertEquals(WorkInfo.State.SUCCEEDED, run("end", id))
        assertEquals("ended", server(id).getString("state"))
        assertEquals("", app.vm.settings.pendingEnd)
        assertEquals(WorkInfo.State.SUCCEEDED, run("register"))
        // After signOut queues its own signout work and it succeeds, a new call from Bob to me
        // comes back with reason unavailable.
        compose.runOnUiThread { app.vm.signOut() }
        assertEquals(WorkInfo.State.SUCCEEDED, run("signout"))
        assertEquals("unavailable", bobCalls().optString("reason"))
    }

    @Test
    fun newToken_queuesRegister() {
        start(open = false)
        // Comparing work ids rather than counts also catches a replacement of existing work under
        // the same unique name.
        val before = infos("register:").map { it.id }
        service().onNewToken("token")
        assertNotEquals(before, infos("register:").map { it.id })
    }

    @Test
    fun pushRules_versionsAccountsAndIds() {
        start(open = false)
        val call = ServerCall.parse(bobCalls())
        // Version 2 is recorded, and a repeat of version 2 is accepted again. The unmodified call
        // from the server is refused once version 2 has been recorded.
        assertTrue(PrivetorPush.record(ctx, call.copy(version = 2)))
        assertTrue(PrivetorPush.record(ctx, call.copy(version = 2)))
        assertFalse(PrivetorPush.record(ctx, call))
        // Pushes addressed to bob, or whose id is not a UUID, are sent. Recording that call
        // afterwards still answers true, and no incoming work is queued under the malformed id.
        val other = bobCalls().put("version", 7)
        push(other, to = bob)
        push(other, id = "not-a-uuid")
        assertTrue(PrivetorPush.record(ctx, ServerCall.parse(other)))
        assertTrue(infos("incoming:not-a-uuid").isEmpty())
    }

    @Test
    fun workerRules_retriesFailuresAndRefusals() {
        start(open = false)
        val id = bobCalls().getString("id")
        // pendingEnd names a different call, so ending this one succeeds yet leaves the stored
        // value untouched.
        DeviceSettings(ctx).pendingEnd = "other"
        assertEquals(Result.success(), doWork("end", id))
        assertEquals("other", DeviceSettings(ctx).pendingEnd)
        // A server minimum version above this build refuses the request: attempt 2 asks for a
        // retry, and attempt 3 gives up with failure.
        Stand.config("minVersionCode", 1000)
        assertEquals(Result.retry(), doWork("incoming", id, 2))
        assertEquals(Result.failure(), doWork("incoming", id, 3))
        Stand.config("minVersionCode", 0)
        // A call id the server does not know: the worker still succeeds, and the notification
        // shown for that call is removed.
        val gone = ServerCall.parse(bobCalls()).copy(id = UUID.randomUUID().toString())
        PrivetorPush.show(ctx, gone, "Privetor", 30_000)
        assertEquals(Result.success(), doWork("incoming", gone.id, 3))
        assertTrue(notes().isEmpty())
        // After another login with the same device id, decline at attempt 3 still ends in success.
        Stand.send("/v1/auth/email/login", JSONObject().put("email", "me@x.example").put("password", "password1").put("deviceId", "d1"))
        assertEquals(Result.success(), doWork("decline", id, 3))
    }
}
