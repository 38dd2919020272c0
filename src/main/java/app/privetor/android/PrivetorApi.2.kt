package app.privetor.android

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Long-poll duration in seconds. */
const val LONG_POLL_SECONDS = 25

/** Pause after an unreadable response. */
const val UNREADABLE_PAUSE_MS = 1_000L

/** True for failures worth retrying: server trouble, rate limiting, transport loss. */
val Throwable.temporary: Boolean
    get() = when (this) {
        is ApiFailure -> status >= 500 || status == 429 || status == 401 && !sessionOver
        is IOException -> true
        else -> false
    }

/** Run [request] with a backoff (500ms doubling to a 2s ceiling) until it succeeds,
 *  a terminal failure surfaces, or [attempts] temporary failures have been spent. Only
 *  temporary failures back off; any other failure is thrown to the caller at once.
 *  Cancellation is always passed through. */
suspend fun <T> retryTemporary(attempts: Int = Int.MAX_VALUE, request: suspend () -> T): T {
    var pause = 500L
    var left = attempts
    while (true) {
        try {
            return request()
        } catch (cancel: CancellationException) {
            // Caught before Exception so that a cancelled coroutine stops instead of being
            // retried.
            throw cancel
        } catch (error: Exception) {
            // With attempts = 3 the third temporary failure is thrown, so there are at most three
            // calls and two pauses. A zero or negative count still makes one call.
            if (!error.temporary || --left <= 0) throw error
            delay(pause)
            // The pauses run 500, 1000, 2000, 2000 ms and so on.
            pause = minOf(pause * 2, 2_000)
        }
    }
}

/** Client identification headers sent with every request. */
fun clientHeaders(versionName: String, versionCode: Int, manufacturer: String?, model: String?, release: String?): Map<String, String> {
    val device = deviceHeader(manufacturer, model, release)
    return listOfNotNull(
        "X-Privetor-Client" to "android/$versionName ($versionCode)",
        device?.let { "X-Privetor-Device" to it },
    ).toMap()
}

/** Drop characters a header value may not carry, then bound the rest. */
private fun cleanPart(raw: String?, limit: Int): String =
    (raw ?: "")
        .filter { it.code >= 0x20 && it.code < 0x7F && it != ';' }
        .replace(Regex(" {2,}"), " ")
        .trim()
        .take(limit)
        .trim()

/** Device name, prefixed by its maker when the model omits it, with the Android release.
 *  Example: "Google Pixel 7a; Android 16". Null when no device name remains. */
fun deviceHeader(manufacturer: String?, model: String?, release: String?): String? {
    // cleanPart drops ';' because the header uses it to separate the device from the system.
    val maker = cleanPart(manufacturer, 64).replaceFirstChar { it.uppercaseChar() }
    val device = cleanPart(model, 64)
    // "Google" with "Google Pixel 7a" stays "Google Pixel 7a" and is not doubled. "Google" with
    // "Pixel 7a" becomes "Google Pixel 7a".
    val full = if (maker.isNotEmpty() && !device.startsWith(maker, ignoreCase = true)) {
        "$maker $device".trim()
    } else {
        device
    }.let { cleanPart(it, 64) }
    if (full.isEmpty()) return null
    // An empty release leaves just "Android".
    val system = cleanPart("Android ${cleanPart(release, 24)}", 32)
    return "$full; $system"
}
