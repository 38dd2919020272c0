/*
 * Drives sign-in, first password, sign-up and the session life cycle through Compose UI tests on a
 * 2000dp-tall configuration. Each test builds an App on the empty rule, seeds accounts and server
 * settings through Stand, types into fields found by their on-screen labels and waits for texts to
 * appear. Server-side effects the UI cannot show are checked with direct calls whose error codes
 * are read back. Some steps imitate a new process or pushes to the messaging service, in order to
 * check what the next start shows.
 */
package app.privetor.android

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.os.bundleOf
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.NetworkState
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SignInTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = App.closeOpened()

    /**
     * performTextReplacement replaces the whole field, so a second put on the same label does not
     * append.
     */
    private fun put(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * The main screen counts as reached once signedIn holds and all three tab labels are shown.
     */
    private fun App.main() = await { vm.signedIn && listOf("История", "Контакты", "Профиль").all(::shows) }
    /**
     * Posts straight to the server and returns the error code, to check server state the UI cannot
     * show.
     */
    private fun error(path: String, body: JSONObject) = Stand.send(path, body).getJSONObject("error").getString("code")

    @Test // email, password, main screen; a refused address, a wrong password, Отмена and «Изменить почту»
    fun signIn() {
        val app = App(compose)
        // The second address has a one-letter top-level domain, so the client refuses it and no
        // challenge is ever issued.
        Stand.account("ann@example.com", "Ann"); Stand.account("ann@example.c", "Bad")
        app.launch().awaitText("Продолжить")
        put("Почта", "ann@example.c"); tap("Продолжить")
        app.awaitText("Неверный адрес почты")
        assertEquals("", app.vm.challenge)
        put("Почта", "ann@example.com"); tap("Продолжить")
        app.awaitText("Войти")
        put("Пароль", "wrong-one"); tap("Войти")
        app.awaitText("Неверный пароль")
        // Cancel and the change-email button both return to the email step with the address kept,
        // so Продолжить works again without retyping.
        tap("Отмена"); app.awaitText("Продолжить")
        tap("Продолжить"); app.awaitText("Войти")
        compose.onNodeWithContentDescription("Изменить почту").performClick(); app.awaitText("Продолжить")
        tap("Продолжить"); app.awaitText("Войти")
        put("Пароль", "password1")
        // The show-password toggle makes the typed password readable as text.
        compose.onNodeWithContentDescription("Показать пароль").performClick()
        app.awaitText("password1")
        tap("Войти")
        app.main()
    }

    @Test // an account without a password: its invite code and a new password sign it in
    fun firstPassword() {
        val app = App(compose)
        // Created with a null password, this account needs its invite code plus a new password to
        // sign in.
        val invite = Stand.account("new@example.com", "Nov", null).getString("inviteCode")
        app.launch().awaitText("Продолжить")
        put("Почта", "new@example.com"); tap("Продолжить")
        app.awaitText("Создать пароль и войти")
        put("Код приглашения", invite); put("Придумайте пароль", "password1"); put("Повторите пароль", "password2")
        // Mismatched repeats show an error and keep the submit button disabled until they match.
        app.awaitText("Пароли не совпадают")
        compose.onNodeWithText("Создать пароль и войти").assertIsNotEnabled()
        put("Повторите пароль", "password1"); tap("Создать пароль и войти")
        app.main()
    }

    @Test // sign-up with an invitation, confirmed by the emailed code
    fun signUp() {
        val app = App(compose)
        Stand.account("host@example.com", "Host")
        // The host, signed in through Stand, creates the invitation code the new user types in.
        val code = Stand.send("/v1/invitations", JSONObject(), Stand.login("host@example.com")).getString("code")
        app.launch().awaitText("Создать аккаунт")
        tap("Создать аккаунт")
        put("Почта", "neo@example.com"); put("Имя", "Neo"); put("Код приглашения", code)
        put("Придумайте пароль", "password1"); put("Повторите пароль", "password1"); tap("Подтвердить почту")
        app.awaitText("Введите код из письма")
        // Stand.code supplies the code mailed to the new address.
        put("Код из письма", Stand.code("neo@example.com")); tap("Подтвердить")
        app.main()
        assertEquals("Neo", app.vm.name)
    }

    @Test // an expired token refreshes; a new process restores the session; offline strip; replaced elsewhere; refused version
    fun session() {
        val app = App(compose)
        // An access lifetime of 1 with a 1.5 s sleep leaves the token expired, so saving the
        // profile must refresh first.
        Stand.account("ann@example.com", "Ann"); Stand.config("accessTtl", 1)
        app.launch().signIn("ann@example.com")
        Thread.sleep(1500)
        compose.runOnUiThread { app.vm.saveProfile("Anna", false) }
        app.await { app.vm.name == "Anna" }
        // Closing the activity and clearing the runtime singleton by reflection imitate a new
        // process; the session must come back from storage.
        app.scenario.close()
        PrivetorRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        app.launch().await { app.vm.signedIn && app.shows("Профиль") }
        val net = app.vm.connectivity.activeNetwork!!
        // Marking the default network inactive and reporting it lost to every callback must bring
        // up the offline strip.
        shadowOf(app.vm.connectivity).apply { setDefaultNetworkActive(false) }.networkCallbacks.forEach { it.onLost(net) }
        app.awaitText("Нет сети")
        // A session.replaced push names the other device, and the known email is offered again.
        Robolectric.buildService(PrivetorMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(bundleOf("type" to "session.replaced", "device" to "Pixel 9")))
        app.awaitText("Выполнен вход на другом устройстве: Pixel 9")
        assertTrue(app.shows("ann@example.com")) // the known email is offered again
        // Raising minVersionCode refuses the next request, and the update-required text replaces
        // the form.
        Stand.config("minVersionCode", 100)
        tap("Продолжить")
        app.awaitText(UPDATE_REQUIRED)
        assertFalse(app.shows("Продолжить"))
    }

    @Test // a sign-in on another device ends this one, named at once; while the app is closed, once at the next start
    fun replacedElsewhere() {
        val app = App(compose)
        Stand.account("ann@example.com", "Ann")
        app.launch().signIn("ann@example.com")
        // A login elsewhere ends this session while the app is open, and the notice names that
        // device at once.
        Stand.login("ann@example.com")
        app.awaitText("Выполнен вход на другом устройстве: Second phone")
        app.signIn("ann@example.com")
        // With the app closed, the replacement push is kept and shown at the next start; the start
        // after that shows nothing.
        app.scenario.close()
        Robolectric.buildService(PrivetorMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(bundleOf("type" to "session.replaced", "device" to "Pixel 9")))
        app.launch().awaitText("Выполнен вход на другом устройстве: Pixel 9")
        app.scenario.close()
        app.launch().awaitText("Продолжить")
        assertFalse(app.shows("Выполнен вход"))
    }

    @Test // sign-out ends the server session via the queued work (WorkManager told the network is validated); deleting ends the account
    fun signOutAndDelete() {
        val app = App(compose)
        Stand.account("ann@example.com", "Ann")
        app.launch().signIn("ann@example.com")
        val refresh = SessionVault(app.vm.getApplication()).read().getString("refreshToken")
        // Opens the profile, chooses sign-out and confirms it.
        tap("Профиль"); tap("Выйти из аккаунта"); tap("Выйти")
        app.awaitText("Продолжить")
        val work = WorkManager.getInstance(app.vm.getApplication()) as WorkManagerImpl
        // Each poll tells WorkManager the network is validated, until every entry of "signout:"
        // has finished.
        app.await {
            work.trackers.networkStateTracker.state = NetworkState(true, true, false, true)
            work.getWorkInfosForUniqueWork("signout:").get().all { it.state.isFinished }
        }
        // The old refresh token is now rejected, which shows that the server session ended.
        assertEquals("invalid_session", error("/v1/auth/refresh", JSONObject().put("refreshToken", refresh)))
        app.signIn("ann@example.com")
        tap("Профиль"); tap("Удалить аккаунт"); tap("Удалить")
        app.awaitText("Продолжить")
        // After deletion the server no longer knows the email.
        assertEquals("not_found", error("/v1/auth/email/entry", JSONObject().put("email", "ann@example.com")))
    }
}
