package app.privetor.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The API stand-in (stubs/server.py, started by build.py) as the tests and a second account see it. */
object Stand {
    private val http = OkHttpClient()

    fun send(path: String, body: JSONObject? = null, token: String = ""): JSONObject {
        val request = Request.Builder().url("https://api.dev.example$path")
            .header("X-Privetor-Device", "Second phone")
            .apply { if (token.isNotEmpty()) header("Authorization", "Bearer $token") }
            .apply { if (body != null) post(body.toString().toRequestBody("application/json".toMediaType())) }
            .build()
        return http.newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    fun reset() = send("/dev/reset", JSONObject())

    /** A ready account made on the server; with a null password it waits for its first one. */
    fun account(email: String, name: String, password: String? = "password1", verified: Boolean = true) = send(
        "/dev/accounts",
        JSONObject().put("email", email).put("name", name).put("password", password ?: JSONObject.NULL).put("emailVerified", verified),
    )

    fun code(email: String): String = send("/dev/outbox?email=$email").getJSONArray("codes").let { it.getString(it.length() - 1) }

    fun config(key: String, value: Int) = send("/dev/config", JSONObject().put(key, value))

    /** Signs [email] in as a second device, returning its access token. */
    fun login(email: String, password: String = "password1") = send(
        "/v1/auth/email/login",
        JSONObject().put("email", email).put("password", password).put("deviceId", "peer-$email"),
    ).getString("accessToken")
}

/** Starts the app as Android would, on a clean device and a clean stand-in. */
class App(private val compose: ComposeTestRule) {
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var vm: ConnectedViewModel

    init {
        // The process-wide client would outlive a test in this JVM: each test starts without it.
        PrivetorRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // So would WorkManager and the view-model factory, which keep the first test's application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build())
        AndroidKeyStoreStandIn.install()
        Stand.reset()
    }

    fun launch(): App {
        scenario = ActivityScenario.launch(MainActivity::class.java).also(opened::add)
        scenario.onActivity { vm = ViewModelProvider(it)[ConnectedViewModel::class.java] }
        return this
    }

    /** Lets the app run (its clock goes five times faster than the wall clock) until [done]. */
    fun await(seconds: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; screen shows ${texts()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.waitForIdle()
            Thread.sleep(20)
        }
        compose.waitForIdle()
    }

    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun awaitText(text: String, seconds: Long = 20) = await(seconds) { shows(text) }

    fun texts(): List<String> = compose.onAllNodes(isRoot()).fetchSemanticsNodes()
        .flatMap { root -> generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten() }
        .mapNotNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } }

    /** Signs in through the sign-in screen's own path. */
    fun signIn(email: String, password: String = "password1"): App {
        await { ::vm.isInitialized }
        compose.runOnUiThread { vm.requestEntry(email) }
        await { vm.challenge == "password" }
        compose.runOnUiThread { vm.signIn(password) }
        await { vm.signedIn && vm.listsLoaded }
        return this
    }

    companion object {
        private val opened = mutableListOf<ActivityScenario<MainActivity>>()

        /** For a test's @After: an activity left open would keep its capsules running into the next test. */
        fun closeOpened() { opened.removeAll { runCatching { it.close() }; true } }
    }

    fun screenshot(name: String): File {
        var file = File("target/screenshots/$name.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.parentFile!!.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return file
    }
}
