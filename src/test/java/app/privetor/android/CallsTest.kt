/*
 * Drives whole calls through the app's screens and view model while a second account, Bob, acts on
 * the server through Stand with his own token. Each test signs the app in as me with Bob already a
 * contact. It then places, answers, declines or ends calls and waits for the screen, the
 * view-model state or the server record to follow. Tone playback is checked by capturing the
 * ToneGenerator instances built inside a mockConstruction block.
 */
package app.privetor.android

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.media.ToneGenerator
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
import java.security.KeyPairGenerator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mockConstruction
import org.mockito.kotlin.eq
import org.mockito.kotlin.gt
import org.mockito.kotlin.never
import org.mockito.kotlin.verify
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Calls as the app user makes, takes and ends them, against a second account. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = App.closeOpened()
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var app: App
    private lateinit var me: String
    private lateinit var bob: String
    private var bobToken = ""

    /**
     * App's constructor resets the server, so both accounts and the contact are made after it.
     * Adding Bob before launch means the first list load already holds him, and granted
     * permissions keep calls free of prompts.
     */
    private fun start() {
        shadowOf(ctx).grantPermissions(RECORD_AUDIO, CAMERA, POST_NOTIFICATIONS)
        app = App(compose)
        me = Stand.account("me@x.example", "Me").getString("id")
        bob = Stand.account("bob@x.example", "Bob").getString("id")
        Stand.send("/v1/contacts", JSONObject().put("personId", bob).put("name", "Bob"), Stand.login("me@x.example"))
        bobToken = Stand.login("bob@x.example")
        app.launch().signIn("me@x.example")
    }

    /**
     * Stand.send posts only when given a body, so bobDoes always posts while server only reads the
     * call record.
     */
    private fun bobDoes(path: String, body: JSONObject = JSONObject()) = Stand.send(path, body, bobToken)

    private fun server(id: String) = Stand.send("/v1/calls/$id", token = bobToken)

    private fun bobCalls() = bobDoes("/v1/calls", JSONObject().put("calleeId", me).put("media", "audio")).getString("id")

    /**
     * Returns the outgoing call's id, or an empty string when the call came back unreached
     * instead.
     */
    private fun dial(): String {
        compose.onNodeWithText("Контакты").performClick()
        compose.onNodeWithContentDescription("Аудиозвонок, Bob").performClick()
        app.await { app.vm.outgoing?.call != null || app.vm.unreached != null }
        return app.vm.outgoing?.call?.id.orEmpty()
    }

    /**
     * Bob calls, the app takes the call once its view model holds that id, and the method returns
     * when the connected text shows.
     */
    private fun answer(): String {
        val id = bobCalls()
        app.await { app.vm.call?.id == id }
        compose.runOnUiThread { app.vm.acceptCall(true, id) }
        app.awaitText("На связи")
        return id
    }

    @Test
    fun outgoing_ringsBackThenConnects() {
        start()
        val id = dial()
        assertTrue(app.shows("Соединяем…"))
        assertEquals(RingingTone.CONNECTING, app.vm.tone)
        // The tone moves from CONNECTING to RINGBACK only once Bob reports receipt, and it clears
        // once he accepts.
        bobDoes("/v1/calls/$id/received")
        app.await { app.vm.tone == RingingTone.RINGBACK }
        assertTrue(app.shows("Вызов…"))
        bobDoes("/v1/calls/$id/accept")
        app.awaitText("На связи")
        assertEquals("connected", app.vm.call?.state)
        app.await { app.vm.tone == null }
    }

    @Test
    fun incoming_declineThenSilenceAndAccept() {
        start()
        var id = bobCalls()
        app.awaitText("Входящий аудиозвонок")
        compose.onNodeWithContentDescription("Отклонить").performClick()
        // Declining is checked on the server record; the second call is silenced before it is
        // accepted.
        app.await { server(id).optString("reason") == "declined" }
        id = bobCalls()
        app.awaitText("Без звука")
        compose.onNodeWithText("Без звука").performClick()
        assertTrue(app.vm.incomingSilenced)
        compose.onNodeWithContentDescription("Принять").performClick()
        app.awaitText("На связи")
        assertEquals("connected", server(id).getString("state"))
    }

    @Test
    fun inCall_hangUpHereAndThere() {
        start()
        var id = answer()
        // Ending here records completed and stops the call's foreground service. When Bob ends
        // instead, the one tone built plays the busy tone for a positive duration.
        compose.onNodeWithContentDescription("Завершить").performClick()
        app.await { !app.vm.showCall }
        assertEquals("completed", server(id).optString("reason"))
        assertEquals(CallForegroundService::class.java.name, shadowOf(ctx).nextStoppedService?.component?.className)
        id = answer()
        mockConstruction(ToneGenerator::class.java).use { made ->
            bobDoes("/v1/calls/$id/end")
            app.await { !app.vm.showCall && !app.shows("На связи") }
            verify(made.constructed().single()).startTone(eq(ToneGenerator.TONE_SUP_BUSY), gt(0))
        }
    }

    @Test
    fun media_roomThatCannotConnectDropsMedia() {
        start()
        val id = answer()
        val pair = KeyPairGenerator.getInstance("EC").generateKeyPair()
        // Bob posts a key offer signed with a fresh EC pair. The screen then moves through
        // recovery to lost connection, while the call state stays connected.
        val offer = E2eeHandshake(E2eeCallIds(id, "call-$id"), bob, "bob-session", pair.public) { E2eeCrypto.sign(pair.private, it) }
        bobDoes("/v1/calls/$id/keys", offer.offer())
        app.awaitText("Восстанавливаем связь…")
        app.awaitText("Нет связи со звонком")
        assertEquals("connected", app.vm.call?.state)
        compose.onNodeWithContentDescription("Завершить").performClick()
        app.await { !app.vm.showCall }
        answer() // the next call's media starts from a clean status
    }

    @Test
    fun returnedCall_newActivityRejoinsMedia() {
        start()
        val id = answer()
        // Reads the signature of Bob's current peer key offer; a different value after the
        // relaunch shows that the app joined media anew.
        val offer = { Stand.send("/v1/calls/$id/keys", token = bobToken).optJSONObject("peer")?.getString("signature") }
        app.await { offer() != null }
        val first = offer()
        app.scenario.close()
        // Drains the services started so far, so the check below sees only what the relaunch
        // started.
        generateSequence { shadowOf(ctx).nextStartedService }.count()
        app.launch().awaitText("Идёт звонок · Bob")
        compose.onNodeWithText("Идёт звонок · Bob").performClick()
        app.awaitText("На связи")
        app.await { offer() != first }
        assertEquals(CallForegroundService::class.java.name, shadowOf(ctx).nextStartedService?.component?.className)
    }

    @Test
    fun branches_cancelUnreachedFailedEnd() {
        start()
        var id = dial()
        compose.onNodeWithContentDescription("Отмена").performClick()
        app.await { server(id).optString("reason") == "cancelled" }
        bobDoes("/v1/auth/logout")
        // After Bob signs out, dialing ends unreached. The congestion tone starts and is stopped
        // only when the call is dismissed.
        mockConstruction(ToneGenerator::class.java).use { made ->
            dial()
            app.awaitText("Абонент недоступен")
            val tone = made.constructed().last()
            verify(tone).startTone(ToneGenerator.TONE_SUP_CONGESTION, -1)
            verify(tone, never()).stopTone()
            compose.onNodeWithContentDescription("Завершить").performClick()
            app.await { !app.vm.showCall }
            verify(tone).stopTone()
        }
        bobToken = Stand.login("bob@x.example")
        id = answer()
        // With the server's minVersionCode raised to 1000, ending the call leaves its id in
        // settings.pendingEnd and enqueues unique work named end: plus the id. The ongoing-call
        // banner also disappears.
        Stand.config("minVersionCode", 1000)
        compose.onNodeWithContentDescription("Завершить").performClick()
        app.await { !app.vm.showCall }
        assertEquals(id, app.vm.settings.pendingEnd)
        assertTrue(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("end:$id").get().isNotEmpty())
        assertFalse(app.shows("Идёт звонок · Bob"))
    }
}
