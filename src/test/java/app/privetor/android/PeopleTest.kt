/*
 * Drives the contacts, history, search, card and profile screens as Ann. Other accounts act
 * through Stand with their own tokens, and Ann's own requests go through the app's client. start
 * can install an OkHttp client whose interceptor sees each request path first, letting a test
 * delay or fail calls. Most steps act on the screen, then wait on the view model's lists or the
 * server's state before asserting what is shown.
 */
package app.privetor.android

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import java.io.IOException
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class PeopleTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: App
    /**
     * Maps each name to the account JSON the server returned, for ids and public IDs.
     */
    private val people = mutableMapOf<String, JSONObject>()

    // [intercept] sees each request's path first: the network's delays and failures.
    private fun start(vararg names: String, signIn: Boolean = true, verified: Boolean = true, intercept: ((String) -> Unit)? = null) {
        app = App(compose)
        // Ann is always made and the verified flag applies only to her. The session is cleared
        // before launch so the app starts signed out.
        for (n in listOf("Ann") + names) people[n] = Stand.account("${n.lowercase()}@x.io", n, verified = verified || n != "Ann")
        api().clearSession()
        if (intercept != null) {
            // The API is swapped in before launch so the app's requests pass through intercept
            // first; an exception thrown there fails that request.
            val client = OkHttpClient.Builder().addInterceptor { intercept(it.request().url.encodedPath); it.proceed(it.request()) }.build()
            PrivetorRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }
                .set(null, PrivetorApi("https://api.dev.example", SessionVault(RuntimeEnvironment.getApplication()), client = client))
        }
        app.launch()
        if (signIn) app.signIn("ann@x.io")
    }

    // WorkManager outlives a test in this JVM: its late workers make the client on the first test's files.
    private fun api() = PrivetorRuntime.api(RuntimeEnvironment.getApplication())

    @After
    fun close() {
        // Clearing the session keeps a signed-in state from carrying into the next test.
        app.scenario.close()
        api().clearSession()
    }

    private fun id(n: String) = people[n]!!.getString("id")
    /**
     * Groups the public ID in threes after ID, so abcdef would show as ID abc def.
     */
    private fun shownId(n: String) = "ID " + people[n]!!.getString("publicId").chunked(3).joinToString(" ")
    private fun token(n: String) = Stand.login("${n.lowercase()}@x.io")
    // A sign-in elsewhere would replace the app's session: Ann acts through the app's own client.
    private fun asAnn(path: String, body: JSONObject? = null) = runBlocking { api().request(path, body) }
    // Controls are disabled while the view model is busy, so a tap waits for it.
    private fun click(text: String) = app.await { !app.vm.busy }.let { compose.onNodeWithText(text).performClick() }
    private fun tap(description: String) = app.await { !app.vm.busy }.let { compose.onNodeWithContentDescription(description).performClick() }
    private fun name(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)
    // Lets the card's capsules, which cover its bottom row, go by.
    private fun idle() = compose.mainClock.advanceTimeBy(30_000)
    private fun ui(block: () -> Unit) = compose.runOnUiThread(block)

    /**
     * Leaves one call from that person to Ann, ended at once, which Ann's history shows as missed.
     */
    private fun ring(from: String) {
        val t = token(from)
        val call = Stand.send("/v1/calls", JSONObject().put("calleeId", id("Ann")).put("media", "audio"), t)
        Stand.send("/v1/calls/${call.getString("id")}/end", JSONObject(), t)
    }

    @Test
    fun lists_loadingThenOfflineThenRetry() {
        val gate = Semaphore(0)
        val down = AtomicBoolean(true)
        // The gate starts with no permit, so the contacts request hangs until released. Each
        // request then takes and gives back the permit, so later ones throw at once while down is
        // set.
        start(signIn = false) { if (it == "/v1/contacts" && down.get()) gate.acquire().also { gate.release(); throw IOException("down") } }
        ui { app.vm.requestEntry("ann@x.io") }
        app.await { app.vm.challenge == "password" }
        ui { app.vm.signIn("password1") }
        // Calls and contacts both show loading while the contacts request hangs, and both show no
        // connection once it fails.
        app.awaitText("Загружаем звонки…")
        click("Контакты")
        app.awaitText("Загружаем контакты…")
        gate.release()
        app.awaitText("Нет связи с сервером")
        click("История")
        app.awaitText("Нет связи с сервером")
        down.set(false)
        click("Повторить")
        // The main clock stands still: only the retry, not the next timed refresh, can load the lists.
        repeat(200) { if (!app.vm.listsLoaded) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(25) } }
        assertTrue(app.vm.listsLoaded)
        app.awaitText("Здесь появятся звонки")
    }

    @Test
    fun history_onePersonPerRow_opensCard() {
        start("Bob", "Cid")
        listOf("Bob", "Bob", "Cid").forEach(::ring)
        // Three calls make only two rows with a time, because Bob's two calls share one row.
        app.await { app.vm.history.size == 3 && app.vm.call?.terminal != false && app.texts().count { Regex("Пропущенный · \\d\\d:\\d\\d").containsMatchIn(it) } == 2 }
        compose.onNodeWithContentDescription("Аудиозвонок, Bob").assertExists()
        click("Cid")
        app.awaitText("Недавние звонки")
        assertTrue(app.shows("Нет в ваших контактах"))
    }

    @Test
    fun contacts_emptyCard_thenFavoritesFirst() {
        start("Bob", "Cid")
        click("Контакты")
        app.awaitText("Нет контактов")
        // The empty contacts screen still offers search, invites and Ann's own ID.
        assertTrue(listOf("Найти человека", "Пригласить друзей", shownId("Ann")).all(app::shows))
        for (n in listOf("Bob", "Cid")) asAnn("/v1/contacts", JSONObject().put("personId", id(n)).put("name", n))
        asAnn("/v1/contacts/${id("Cid")}/favorite", JSONObject().put("favorite", true))
        ui { app.vm.refresh() }
        app.await { app.shows("Bob") }
        val texts = app.texts()
        val at = { s: String -> texts.indexOfFirst { it.contains(s) } }
        // Favorites are listed first under their header: Cid comes before Bob, and the empty text
        // is gone.
        assertTrue("$texts", at("Избранное") < at("Cid") && at("Cid") < at("Bob") && !app.shows("Нет контактов"))
    }

    @Test
    fun search_byIdEmailLink_andDeepLinks() {
        // The invite link's code is held uppercased, so ab2c9k becomes AB2C9K, and sign-in still
        // completes with /v1/me slowed by 300 ms.
        start("Bob", "Cid", "Dan", "Eve", signIn = false) { if (it == "/v1/me") Thread.sleep(300) }
        val invite = Intent(Intent.ACTION_VIEW, Uri.parse("https://dev.sample-app.example/i/ab2c9k"))
        app.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, invite) }
        app.await { app.vm.registrationCode == "AB2C9K" }
        app.signIn("ann@x.io")
        val link = { n: String -> Stand.send("/v1/me", token = token(n)).getString("contactLink") }
        // A contact link starts the app anew while the session is restored.
        app.scenario.close()
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(link("Bob"))).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        app.scenario = ActivityScenario.launch(open)
        app.scenario.onActivity { app.vm = ViewModelProvider(it)[ConnectedViewModel::class.java] }
        app.awaitText(shownId("Bob"))
        click("Найти по ID, почте или ссылке")
        // Each search must find exactly one person: Cid by his ID without its prefix, Dan by
        // email, and Eve by contact link.
        for ((query, n) in listOf(shownId("Cid").drop(3) to "Cid", "dan@x.io" to "Dan", link("Eve") to "Eve")) {
            name(query)
            tap("Найти")
            app.awaitText(shownId(n))
            assertEquals(n, app.vm.found!!.single().name)
        }
        name("nobody@x.io")
        tap("Найти")
        app.awaitText("Никого не нашли")
    }

    @Test
    fun card_addRenameFavoriteBlockRemove() {
        start("Bob")
        ring("Bob")
        // Waits until the single history entry is terminal and no call is live, so the card opens
        // on a settled history.
        app.await { app.vm.history.singleOrNull()?.terminal == true && app.vm.call?.terminal != false }
        click("Bob")
        app.awaitText("Недавние звонки")
        tap("Добавить в контакты")
        // name fills the one editable node on screen, and the text replacement fails if several
        // nodes match.
        name("Bobby")
        click("Сохранить")
        app.await { app.vm.contacts.singleOrNull()?.name == "Bobby" }
        click("Переименовать")
        name("Robert")
        click("Сохранить")
        app.await { app.vm.contacts.single().name == "Robert" && app.shows("Robert") }
        tap("В избранное")
        app.await { app.vm.contacts.single().favorite }
        tap("Убрать из избранного")
        app.await { !app.vm.contacts.single().favorite }
        click("Заблокировать")
        // Picks the confirming button inside the dialog that shows the question, not the card's
        // own block button.
        compose.onNode(hasText("Заблокировать").and(hasAnyAncestor(hasAnyDescendant(hasText("Заблокировать?"))))).performClick()
        app.await { app.vm.blocks.size == 1 && app.vm.contacts.isEmpty() && app.shows("Разблокировать") }
        idle()
        click("Разблокировать")
        app.await { app.vm.blocks.isEmpty() && app.shows("Нет в ваших контактах") }
        tap("Добавить в контакты")
        click("Сохранить")
        app.await { app.vm.contacts.size == 1 }
        idle()
        click("Удалить из контактов")
        click("Удалить")
        // Removal closes the card and shows a notice that Bob was removed.
        app.await { app.vm.contacts.isEmpty() && !app.shows("Недавние звонки") }
        app.awaitText("Bob удалён из контактов")
    }

    @Test
    fun profile_itemsAndSettings() {
        // Only Ann is unverified, so the profile offers email confirmation, which is done with the
        // newest code the server sent her.
        start("Bob", verified = false)
        click("Профиль")
        app.awaitText("Звонки только от контактов")
        assertTrue(listOf("Ann", shownId("Ann"), "Звук соединения", "Как в системе", "ann@x.io", "Удалить аккаунт", "Выйти из аккаунта").all(app::shows))
        click("Подтвердить почту")
        app.awaitText("Подтвердите почту")
        name(Stand.code("ann@x.io"))
        click("Подтвердить")
        app.await { asAnn("/v1/me").getBoolean("emailVerified") && !app.shows("Подтвердить почту") }
        click("Звонки только от контактов")
        // Each toggle is checked on the server through Ann's own client, not only on screen.
        app.await { asAnn("/v1/me").getBoolean("onlyContacts") }
        click("Тема")
        click("Тёмная")
        app.await { app.vm.theme == AppTheme.DARK }
        compose.onNode(hasText("Тема").and(hasText("Тёмная"))).assertExists()
        compose.onNode(hasText("Заблокированные").and(hasText("Нет"))).assertExists()
        asAnn("/v1/blocks", JSONObject().put("personId", id("Bob")).put("blocked", true))
        ui { app.vm.refresh() }
        // Blocking Bob on the server and refreshing turns the blocked count from none to one.
        app.await { compose.onAllNodes(hasText("Заблокированные").and(hasText("1"))).fetchSemanticsNodes().isNotEmpty() }
        click("Пригласить друзей")
        app.awaitText("https://dev.sample-app.example/i/")
    }
}
