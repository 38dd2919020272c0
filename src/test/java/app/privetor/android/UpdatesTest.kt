/*
 * Tests the app-update flow and crash reports. Downloads run through the DownloadManager shadow:
 * complete reads the download id the app saved in preferences, registers the bytes as that
 * download's content and marks the request successful, after which the app checks the file. until
 * pumps the main looper with a 20-second limit. Update tests read a built package from
 * target/android as download content.
 */
package app.privetor.android

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import app.privetor.android.UpdateVerificationException.Reason
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class UpdatesTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = App.closeOpened()
    /**
     * A getter, so each use returns the current test's application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * The built package used as download content; copies with one byte changed or the length off
     * by one exercise verification.
     */
    private val apk = File("target/android/Privetor-2.1.53.apk").readBytes()

    /**
     * Idles the main looper at least once and polls every 50 ms until done, failing through check
     * after 20 s. The final idle runs whatever the last step posted.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        do { shadowOf(Looper.getMainLooper()).idle(); check(System.currentTimeMillis() < end); Thread.sleep(50) } while (!done())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Needs a started download so the saved id exists; otherwise -1 is used. Returns the request's
     * shadow, whose uri the update test checks.
     */
    private fun complete(bytes: ByteArray, ctx: Context = this.ctx) = ctx.getSharedPreferences("app-update-download", 0).getLong("id", -1).let { id ->
        shadowOf(ctx.contentResolver).registerInputStream(Uri.parse("content://downloads/all_downloads/$id"), bytes.inputStream())
        shadowOf(shadowOf(ctx.getSystemService(DownloadManager::class.java)).getRequest(id)).apply { status = DownloadManager.STATUS_SUCCESSFUL }
    }

    @Test // the automatic check offers 2.1.53; its line opens the profile, which downloads and verifies it
    fun update() {
        val app = App(compose)
        Stand.account("ann@example.com", "Ann")
        app.launch().signIn("ann@example.com")
        app.awaitText("Доступно обновление")
        compose.onNodeWithText("Доступно обновление").performClick()
        app.awaitText("Доступна версия 2.1.53")
        compose.onNodeWithText("Скачать").performClick()
        assertEquals("https://api.service.example/downloads/Privetor-2.1.53.apk", complete(apk, app.vm.getApplication()).uri.toString())
        // This file fails verification with the PACKAGE reason, whose message is shown.
        app.awaitText(Reason.PACKAGE.userMessage)
        // install(true) answers with the message that updating must wait until after the call.
        compose.runOnUiThread { app.vm.updates.install(true) }
        app.awaitText("Обновиться можно после звонка")
    }

    @Test // crashes leave at most three reports and reach the earlier handler; the next start sends them
    fun crashes() {
        Stand.reset()
        var handled = 0
        // This earlier handler counts calls; CrashLog.install must pass crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> handled++ }
        CrashLog.install(ctx)
        // All four crashes reach the earlier handler, yet only three reports stay on disk.
        repeat(4) { thread { error("boom") }.join() }
        val dir = File(ctx.filesDir, "crashes")
        assertEquals(4, handled); assertEquals(3, CrashLog.files(dir).size)
        (ctx as PrivetorApplication).onCreate()
        until { CrashLog.files(dir).isEmpty() }
        assertEquals(3, Stand.send("/dev/crashes").getInt("count"))
    }

    @Test // manifest bounds; automatic checks wait six hours after a success, manual ones don't; wrong size or hash rejected
    fun updateRules() {
        val ok = JSONObject().put("versionCode", 89).put("versionName", "2.1.53").put("sha256", "a".repeat(64)).put("bytes", 1)
        // Notes are cut to 1000 characters. A -dev suffix and exactly 150,000,000 bytes still
        // parse.
        assertEquals(1000, AppRelease.parse(JSONObject(ok.toString()).put("notes", "n".repeat(1200))).notes.length)
        AppRelease.parse(JSONObject(ok.toString()).put("versionName", "2.1.53-dev").put("bytes", 150_000_000))
        // Each single-field change must make parse throw: code 0, a two-part or beta version name,
        // an uppercase or 63-character hash, and 0 or too many bytes.
        listOf("versionCode" to 0, "versionName" to "2.1", "versionName" to "2.1.5-beta", "sha256" to "A".repeat(64),
            "sha256" to "a".repeat(63), "bytes" to 0, "bytes" to 150_000_001)
            .forEach { (k, v) -> assertTrue(k, runCatching { AppRelease.parse(JSONObject(ok.toString()).put(k, v)) }.isFailure) }
        Stand.reset()
        val u = AppUpdates(ctx, CoroutineScope(Dispatchers.Unconfined))
        u.check(); assertTrue(u.checking); until { !u.checking }
        assertEquals(89, u.release!!.code)
        // An automatic check right after a success does not start, while a manual one does.
        u.check(); assertFalse(u.checking)
        u.check(manual = true); assertTrue(u.checking); until { !u.checking }
        val changed = apk.copyOf().also { it[9] = (it[9] + 1).toByte() }
        // A file one byte short or one byte long fails on size; the changed byte keeps the size
        // but breaks the hash.
        for ((bytes, reason) in listOf(apk.copyOf(apk.size - 1) to Reason.SIZE, apk + 0 to Reason.SIZE, changed to Reason.SHA256)) {
            u.download(); complete(bytes); until { !u.downloading }
            assertEquals(reason.userMessage, u.message)
        }
    }

    @Test // a report fits BODY_LIMIT by cutting its stack; sendPending stops at the first transient status
    fun crashRules() {
        var e: Throwable = RuntimeException()
        // Forty nested causes, each holding 300 two-byte Cyrillic characters, give a stack of well
        // over 24,000 bytes.
        repeat(40) { e = IllegalStateException("Ж".repeat(300), e) }
        val report = CrashLog.report(e, 0)
        assertTrue(report.toString().toByteArray().size <= CrashLog.BODY_LIMIT)
        // The cut stack keeps over 5000 characters and starts with the outermost message,
        // shortened to 200 characters.
        assertTrue(report.getString("stack").run { length > 5000 && startsWith("java.lang.IllegalStateException: ${"Ж".repeat(200)}\n") })
        val dir = File(ctx.filesDir, "c").apply { mkdirs() }
        // An unparseable file numbered 0, then five reports whose s field tells the fake server
        // which status to return.
        File(dir, "crash-0-0.json").writeText("junk")
        listOf(201, 400, 413, 503, 201).forEachIndexed { i, s -> File(dir, "crash-${i + 1}-0.json").writeText("""{"s":$s}""") }
        val sent = mutableListOf<Int>()
        CrashLog.sendPending(dir, "http://x", fake { r -> JSONObject(r.text()).getInt("s").also { sent += it } to "{}" })
        // Junk is dropped without sending. 201, 400 and 413 are sent and removed, and 503 stops
        // the loop, so reports 4 and 5 remain.
        assertEquals(listOf(201, 400, 413, 503), sent)
        assertEquals(listOf("crash-4-0.json", "crash-5-0.json"), CrashLog.files(dir).map { it.name })
    }
}
