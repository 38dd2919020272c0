package app.privetor.android

import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Stores uncaught crashes as small JSON reports on the device and sends them
 * later to POST {base}/v1/client-crashes.
 *
 * At most three reports are kept on the device, each at most [BODY_LIMIT] bytes,
 * so a crash loop cannot fill the disk. Failures of the reporter itself are
 * swallowed.
 *
 * The previous default handler is still invoked after a report is written, so the
 * system crash handling keeps working.
 */
object CrashLog {
    /** Reports kept on the device, bounding the disk use of a crash loop. */
    internal const val KEPT = 3

    /** Largest report body in UTF-8 bytes. */
    internal const val BODY_LIMIT = 15_360

    /** Characters of stack kept. */
    internal const val STACK_LIMIT = 16_000

    /** Frames of each `Caused by` block kept. */
    private const val FRAMES_PER_CAUSE = 64

    /** Characters kept of one exception's message. */
    internal const val MESSAGE_LIMIT = 200

    /** Installs the handler that writes a report for every uncaught crash. */
    fun install(context: Context) {
        val directory = File(context.filesDir, "crashes")
        // Read before replacing, so the handler below can chain to the earlier one instead of
        // calling itself.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                write(directory, report(error, System.currentTimeMillis()))
            } catch (_: Throwable) {
                // A crash reporter must not be able to replace the crash: swallow
                // its own failure and let the original crash be reported as usual.
            }
            // Hand over to whatever handler was installed before this one; without
            // one, end the process here.
            previous?.uncaughtException(thread, error)
                ?: run {
                    // Fallback when no earlier handler exists: kill the process, and exit the VM
                    // in case the kill has not taken effect yet.
                    android.os.Process.killProcess(android.os.Process.myPid())
                    exitProcess(10)
                }
        }
    }

    /**
     * Builds one report from a throwable. The stack is cut (never deleted) until
     * the whole body fits [BODY_LIMIT] where possible.
     */
    fun report(
        error: Throwable,
        now: Long,
        appVersion: String = BuildConfig.VERSION_NAME,
        versionCode: Int = BuildConfig.VERSION_CODE,
        sdk: Int = Build.VERSION.SDK_INT,
        device: String? = deviceHeader(Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE),
    ): JSONObject {
        // The stack is added later by fits, which overwrites the "stack" key on each probe.
        val base = JSONObject()
            .put("platform", "android")
            .put("appVersion", appVersion.take(32))
            .put("versionCode", versionCode)
            .put("sdk", sdk)
            .put(
                "device",
                device?.filter { it >= ' ' && it < '\u007f' }?.take(64)?.trim()?.ifEmpty { null } ?: "unknown",
            )
            .put("happenedAt", Instant.ofEpochMilli(now).toString())
        val stack = stack(error)
        // Try the whole stack first, then binary-search the longest prefix that
        // keeps the body under the limit.
        if (base.fits(stack, stack.length)) return base
        // Invariant: the full length does not fit, so high is always a failing length, and low is
        // a fitting one whenever the empty stack fits.
        var low = 0
        var high = stack.length
        while (high - low > 1) {
            // For example, a 1,000-character stack probes 500, then 250 or 750, and so on, about
            // ten probes in all.
            val mid = (low + high) / 2
            if (base.fits(stack, mid)) low = mid else high = mid
        }
        // Put the chosen prefix back, because the last probe may have left a longer, failing one
        // in place.
        base.fits(stack, low)
        return base
    }

    private fun JSONObject.fits(stack: String, length: Int): Boolean {
        val body = put("stack", stack.take(length)).toString()
        // Counted in UTF-8 bytes, not characters, since the ellipsis and non-ASCII messages take
        // several bytes each.
        return body.toByteArray().size <= BODY_LIMIT
    }

    /**
     * The exception and its causes as a stack trace, bounded in frames per cause,
     * message length and total length.
     */
    fun stack(error: Throwable): String {
        val out = StringBuilder()
        // An identity set ends cause cycles, and throwables that compare equal are still told
        // apart.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current: Throwable? = error
        // The limit is checked once per cause, so the last cause may run over; the final take
        // trims it.
        while (current != null && seen.add(current) && out.length < STACK_LIMIT) {
            if (current !== error) out.append("Caused by: ")
            out.append(current.javaClass.name)
            current.message?.let { out.append(": ").append(it.take(MESSAGE_LIMIT)) }
            out.append('\n')
            current.stackTrace.take(FRAMES_PER_CAUSE).forEach { out.append("\tat ").append(it).append('\n') }
            val more = current.stackTrace.size - FRAMES_PER_CAUSE
            // For example, 100 frames give 64 lines plus "… 36 more".
            if (more > 0) out.append("\t\u2026 ").append(more).append(" more\n")
            current = current.cause
        }
        return out.toString().take(STACK_LIMIT)
    }

    fun write(directory: File, report: JSONObject) {
        directory.mkdirs()
        // Make room for the one about to be written, so the directory never holds
        // more than KEPT reports and a crash loop cannot fill the disk.
        val existing = files(directory)
        (existing.size - (KEPT - 1)).takeIf { it > 0 }?.let { existing.take(it).forEach { old -> old.delete() } }
        // The random suffix keeps names distinct when two reports share a millisecond.
        val name = "crash-${System.currentTimeMillis()}-${(Math.random() * 1_000_000).toInt()}.json"
        // Write then rename, so a crash part-way through the write cannot leave a
        // truncated report.
        val partial = File(directory, "$name.part")
        // A ".part" file never matches the ".json" filter in files, so a half-written report is
        // never sent or counted.
        partial.writeText(report.toString())
        partial.renameTo(File(directory, name))
    }

    fun files(directory: File): List<File> =
        (directory.listFiles { file -> file.isFile && file.name.endsWith(".json") } ?: emptyArray())
            .sortedBy { it.name.removePrefix("crash-").substringBefore('-').toLongOrNull() ?: 0L }

    /**
     * Sends whatever was stored at a previous crash, off the UI thread.
     * Everything is best effort: a failed send keeps the report for a later try,
     * a report the API refuses is dropped instead of being retried forever.
     */
    fun sendLater(context: Context) {
        val directory = File(context.filesDir, "crashes")
        Thread({
            try {
                // Nothing is pending, so no client is built.
                if (files(directory).isEmpty()) return@Thread
                sendPending(
                    directory = directory,
                    baseUrl = "https://api.dev.example",
                    client = OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .callTimeout(20, TimeUnit.SECONDS)
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .build(),
                    headers = clientHeaders(
                        BuildConfig.VERSION_NAME,
                        BuildConfig.VERSION_CODE,
                        Build.MANUFACTURER,
                        Build.MODEL,
                        Build.VERSION.RELEASE,
                    ),
                )
            } catch (_: Throwable) {
                // Silent by contract: a later call tries again.
            }
        }, "privetor-crashes").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
    }

    /**
     * Sends the stored reports for [baseUrl] in age order and deletes each one the
     * API accepted or refused permanently. Stops at the first network failure or
     * other status so the rest are kept for a later try.
     */
    fun sendPending(
        directory: File,
        baseUrl: String,
        client: OkHttpClient,
        headers: Map<String, String> = emptyMap(),
    ) {
        for (file in files(directory)) {
            // A file that does not parse is dropped instead of being sent.
            val report = runCatching { JSONObject(file.readText()) }.getOrNull()
            if (report == null) {
                file.delete()
                continue
            }
            val status = try {
                val request = Request.Builder().url("$baseUrl/v1/client-crashes")
                    .apply { headers.forEach { (name, value) -> header(name, value) } }
                    .post(report.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                // Only the status code is needed, and use closes the response.
                client.newCall(request).execute().use { it.code }
            } catch (_: IOException) {
                // Any other exception ends the run here and is caught in sendLater.
                break
            }
            // 2xx, 400 and 413 are final: the report is dropped. Any other status
            // stops the run and keeps the remaining reports.
            if (status in 200..299 || status == 400 || status == 413) file.delete() else break
        }
    }
}
