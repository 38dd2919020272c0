package app.privetor.android

import android.os.Looper
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Client settings: redirects are not followed and failed connections are not retried, so each
 * request reaches only baseUrl and is sent at most once by OkHttp itself.
 */
class PrivetorApi(
    private val baseUrl: String,
    private val store: SessionStore,
    private val headers: Map<String, String> = emptyMap(),
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .pingInterval(15, TimeUnit.SECONDS)
        .build(),
    private val clock: ServerClock = serverClock,
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000 },
    private val onMainThread: () -> Boolean = {
        runCatching { Looper.getMainLooper()?.thread == Thread.currentThread() }.getOrDefault(false)
    }
) {
    // One failed read must not become "no session" everywhere: reads are retried off the
    // main thread, and a failure is remembered for a second before the file is tried again.
    @Volatile private var stored: JSONObject? = null
    @Volatile var unreadable = false
        private set
    private var failedAt = 0L
    private val sessionLock = Any()
    private val refreshScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var epoch = 0L
    private var refreshing: Deferred<Unit>? = null
    // The in-memory bearer. Set together with the disk copy, but readable without a read
    // so an API call that cannot get the file is not itself ended unauthenticated.
    @Volatile private var access = ""

    private fun session(): JSONObject {
        stored?.let { return it }
        return synchronized(sessionLock) {
            // For 1 000 ms after a failed read, an empty session is returned without touching the
            // file. failedAt is only written here, under sessionLock.
            stored ?: if (unreadable && nowMillis() - failedAt < 1_000) {
                JSONObject()
            } else loadStored()
        }
    }

    private fun loadStored(): JSONObject {
        // The main thread gets one read and never sleeps. Other threads get up to three reads with
        // 100 ms pauses, about 200 ms at most, all while holding sessionLock.
        repeat(if (onMainThread()) 0 else 2) {
            try {
                return store.read().also {
                    stored = it
                    unreadable = false
                }
            } catch (_: Throwable) {
                Thread.sleep(100)
            }
        }
        return runCatching { store.read() }
            .onSuccess {
                stored = it
                unreadable = false
            }
            .getOrElse {
                unreadable = true
                failedAt = nowMillis()
                JSONObject()
            }
    }
    val hasSession get() = session().optString("refreshToken").isNotEmpty()
    val userId get() = session().optString("userId")
    val sessionId get() = session().optString("sessionId")

    // A call that answered with HTTP says the network works even when the status is an
    // error; only a transport failure speaks against it. Invoked before the failure
    // propagates, so a caller whose own call fails can read the verdict.
    @Volatile var reached: (Boolean) -> Unit = {}

    // Once the server turns away the entry request carrying the deviceId, it is never sent again.
    @Volatile private var entryDeviceId = true

    suspend fun request(
        path: String,
        body: JSONObject? = null,
        authenticated: Boolean = true,
        key: String? = null,
        longTimeout: Boolean = false
    ): JSONObject = try {
        send(path, body, authenticated, key, longTimeout).also { reached(true) }
    } catch (error: ApiFailure) {
        reached(true); throw error
    } catch (error: IOException) {
        // A failure only a cancelled caller could observe must not be read as the network
        // falling away.
        if (coroutineContext.isActive) reached(false)
        throw error
    }

    private suspend fun send(
        path: String,
        body: JSONObject?,
        authenticated: Boolean,
        key: String?,
        longTimeout: Boolean
    ): JSONObject {
        var bearer = if (authenticated) accessToken("") else ""
        try {
            return exchange(path, body, bearer, key, longTimeout)
        } catch (error: ApiFailure) {
            if (!authenticated || error.status != 401) throw error
            if (error.sessionOver) {
                clearSession(); throw error
            }
            // Passing the rejected token as stale means a token already replaced by another caller
            // is reused instead of refreshed again.
            bearer = accessToken(bearer)
        }
        return try {
            exchange(path, body, bearer, key, longTimeout)
        } catch (error: ApiFailure) {
            // Only one retry: a second 401 is not refreshed again.
            if (error.sessionOver) clearSession(); throw error
        }
    }

    private suspend fun accessToken(stale: String): String {
        val task = synchronized(sessionLock) {
            // An empty stale value means "any non-empty token will do". A token that differs from
            // the one that failed is returned without a refresh.
            if (access != stale) return access
            // Concurrent callers share one refresh. It runs in refreshScope, so one caller's
            // cancellation does not cancel it for the others. await rethrows its failure.
            refreshing?.takeIf { it.isActive } ?: refreshScope.async { refresh() }
                .also { refreshing = it }
        }
        task.await()
        // Empty here means the session was cleared while the refresh ran.
        return access.ifEmpty { throw ApiFailure(401, "invalid_session") }
    }

    private suspend fun refresh() {
        // The epoch is captured because any save or clear in between bumps it. A stale refresh
        // then neither stores its result nor clears a newer session.
        val (generation, token) = synchronized(sessionLock) {
            epoch to session().optString("refreshToken")
        }
        if (token.isBlank()) throw ApiFailure(401, "invalid_session")
        val result = try {
            val body = JSONObject().put("refreshToken", token)
            exchange("/v1/auth/refresh", body, "", null, false)
        } catch (error: ApiFailure) {
            // Only a 401 ends the session; network and server errors leave it for a later attempt.
            if (error.status != 401) throw error
            synchronized(sessionLock) {
                if (epoch == generation) clearSession()
            }
            throw ApiFailure(401, "invalid_session", error.reason, error.device)
        }
        synchronized(sessionLock) {
            if (epoch != generation) throw ApiFailure(401, "invalid_session")
            saveSession(result)
        }
    }

    /** Stores the session from a sign-in or refresh result and returns the epoch it replaced. */
    fun saveSession(result: JSONObject): Long {
        synchronized(sessionLock) {
            val session = JSONObject()
                .put("refreshToken", result.getString("refreshToken"))
                .put("userId", result.getString("userId"))
                .put("sessionId", result.getString("sessionId"))
            // The disk write comes before the in-memory update, so if the write throws, memory and
            // epoch stay as they were.
            store.write(session)
            stored = session
            access = result.getString("accessToken")
            // Returns the old epoch, then increments. Example: with epoch 4, this returns 4 and
            // leaves 5.
            return epoch++
        }
    }

    suspend fun entry(email: String, deviceId: String): JSONObject {
        val plain = JSONObject().put("email", email)
        if (!entryDeviceId) {
            return request("/v1/auth/email/entry", plain, false)
        }
        try {
            return request(
                "/v1/auth/email/entry", JSONObject(plain.toString()).put("deviceId", deviceId), false)
        } catch (error: ApiFailure) {
            // Only 400 invalid_request turns the deviceId off, and then for the rest of this
            // instance.
            if (error.status != 400 || error.code != "invalid_request") throw error
        }
        entryDeviceId = false
        return request("/v1/auth/email/entry", plain, false)
    }

    /**
     * Drops the session on the device, so signing out works with no network. A copy of the
     * session is queued in [pending] for [finishSignOut] to tell the server about.
     */
    fun signOut(pending: SessionStore): String? {
        val session = synchronized(sessionLock) {
            val current = session()
            current.optString("refreshToken").takeIf { it.isNotEmpty() }?.let {
                // The in-memory access token is queued too, so the logout can be tried without a
                // refresh first.
                JSONObject(current.toString()).put("accessToken", access)
            }
        }
        val sessionId = session?.optString("sessionId")?.takeIf { it.isNotEmpty() }
        // Without an id the session cannot be queued; it only ends on the device.
        if (session != null && sessionId != null) {
            // A failed write loses only the queued entry; the session below clears regardless.
            runCatching {
                // Keyed by sessionId, so signing out of the same session twice replaces its entry
                // rather than adding one.
                synchronized(signOutLock) {
                    val current = pending.read()
                    val sessions = current.optJSONObject("sessions") ?: JSONObject()
                    pending.write(current.put("sessions", sessions.put(sessionId, session)))
                }
            }
        }
        clearSession()
        return sessionId
    }

    /** Serialises access to the queue of pending sign-outs within this process. */
    private val signOutLock = Any()

    /** True only when nothing is still owed: the queue can be stood down. */
    suspend fun finishSignOut(pending: SessionStore): Boolean {
        val sessions = try {
            synchronized(signOutLock) { pending.read().optJSONObject("sessions") }
        } catch (_: Exception) {
            return false
        }
        if (sessions == null) return true
        var complete = true
        // The keys are copied because entries are removed while iterating. Each removal re-reads
        // the file under the lock.
        for (id in sessions.keys().asSequence().toList()) {
            // An entry that is not a session is dropped without telling the server.
            val session = sessions.optJSONObject(id)
            if (session != null && !tellSignOut(session)) {
                complete = false
                continue
            }
            // A failed removal keeps the entry queued for the next attempt.
            if (runCatching {
                    synchronized(signOutLock) {
                        val current = pending.read()
                        current.optJSONObject("sessions")?.remove(id)
                        val left = current.optJSONObject("sessions")
                        // An empty queue clears the store rather than writing an empty map.
                        if (left != null && left.length() == 0) pending.clear()
                        else pending.write(current)
                    }
                }.isFailure) complete = false
        }
        return complete
    }

    /**
     * Tells the server a queued session has ended. Returns true for an answer and for a
     * refusal that cannot get better: a dead token needs no force, a misbehaving server no
     * working one.
     */
    private suspend fun tellSignOut(session: JSONObject): Boolean {
        val refresh = session.optString("refreshToken")
        if (refresh.isEmpty()) return true
        return try {
            // A missing access token is treated as a 401 so the refresh path below is tried.
            val access = session.optString("accessToken").ifEmpty { throw ApiFailure(401, "unauthorized") }
            exchange("/v1/auth/logout", JSONObject(), access, null, false)
            true
        } catch (first: ApiFailure) {
            try {
                // Rethrown into the catch below: a 401, including a session already over, counts
                // as done. A non-temporary refusal also counts as done.
                if (first.status != 401 || first.sessionOver) throw first
                val body = JSONObject().put("refreshToken", refresh)
                // Not through saveSession: a session already ended in the app must not be
                // stored again.
                val refreshed = exchange("/v1/auth/refresh", body, "", null, false)
                exchange("/v1/auth/logout", JSONObject(), refreshed.getString("accessToken"), null, false)
                true
            } catch (second: ApiFailure) {
                // Only a temporary failure other than 401 is kept for another attempt.
                !(second.temporary && second.status != 401)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
    }

    fun clearSession() {
        synchronized(sessionLock) {
            // Bumping the epoch makes any refresh in flight discard its result.
            epoch += 1
            access = ""
            // An empty object rather than null, so session() answers "no session" without reading
            // the file again.
            stored = JSONObject()
            unreadable = false
            store.clear()
        }
    }

    private suspend fun exchange(
        path: String,
        body: JSONObject?,
        bearer: String,
        key: String?,
        longTimeout: Boolean
    ): JSONObject {
        val builder = Request.Builder().url(baseUrl + path)
        if (body == null) builder.get() else builder.post(
            body.toString().toRequestBody("application/json".toMediaType())
        )
        if (bearer.isNotEmpty()) builder.header("Authorization", "Bearer $bearer")
        if (key != null) builder.header("Idempotency-Key", key)
        // header() replaces, so a configured header with the same name overrides Authorization or
        // Idempotency-Key.
        headers.forEach { (name, value) -> builder.header(name, value) }
        val request = builder.build()
        val call = (if (longTimeout) longClient else client).newCall(request)
        // Wall-clock time, because the clock compares it with the server's instant.
        val sent = System.currentTimeMillis()
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    continuation.resumeWith(
                        runCatching { response.use { parse(it) }.also { if (!longTimeout) measureClock(it, sent) } })
                }
            })
        }
    }

    // Built from client, so it shares its connection pool and settings; only the timeouts are
    // longer.
    private val longClient by lazy {
        client.newBuilder().readTimeout(35, TimeUnit.SECONDS).callTimeout(40, TimeUnit.SECONDS).build()
    }

    /** Hands the server's reported time and the round trip that carried it to [clock]. */
    internal fun measureClock(json: JSONObject, sent: Long) {
        val served = json.optString("serverTime").takeIf(String::isNotEmpty) ?: return
        val instant = runCatching { Instant.parse(served).toEpochMilli() }.getOrNull() ?: return
        clock.record(instant, sent, System.currentTimeMillis())
    }

    internal fun parse(response: Response): JSONObject {
        val body = response.body?.string()
        // A body that is not a JSON object, including an empty one, fails even on a 2xx status. A
        // 429 is still reported as rate_limited.
        val json = runCatching { JSONObject(body.orEmpty()) }.getOrElse {
            throw ApiFailure(
                response.code,
                if (response.code == 429) "rate_limited" else "invalid_response"
            )
        }
        if (!response.isSuccessful) {
            val error = json.optJSONObject("error")
            throw ApiFailure(
                response.code,
                error?.optString("code")?.takeIf(String::isNotEmpty) ?: "request_failed",
                error?.optString("reason")?.takeIf(String::isNotEmpty),
                error?.optString("device")?.takeIf(String::isNotEmpty)
            )
        }
        return json
    }
}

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
