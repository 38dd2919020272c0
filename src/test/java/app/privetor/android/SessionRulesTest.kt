/*
 * Unit tests, run without Android, for the API client's session handling and a set of plain helper
 * functions. Requests go through fake, an OkHttp client whose interceptor answers every call from
 * a lambda, and sessions live in Mem, an in-memory store. Tests reassign the captured vars that
 * those lambdas read, so the fake server's answer can change between calls inside one test. The
 * remaining tests cover which failures count as temporary, the client headers, and parsing of
 * invite codes, contact links, public ids, emails and names.
 */
package app.privetor.android

import java.io.IOException
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.*
import okhttp3.*
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

/**
 * The interceptor never calls proceed, so nothing reaches the network. answer receives the request
 * and returns a status and a body; the message is filler. UpdatesTest uses it too.
 */
internal fun fake(answer: (Request) -> Pair<Int, String>) = OkHttpClient.Builder().addInterceptor { c ->
    val (code, body) = answer(c.request())
    Response.Builder().request(c.request()).protocol(Protocol.HTTP_1_1).code(code).message("-").body(body.toResponseBody()).build()
}.build()

/**
 * Reads a request body as UTF-8 text; the !! throws for a request without a body.
 */
internal fun Request.text() = Buffer().also { body!!.writeTo(it) }.readUtf8()

class SessionRulesTest {
    // read returns a fresh copy parsed from text, so changes to the returned object never reach v.
    // clear leaves an empty object, which tests detect with length() == 0.
    private class Mem(var v: JSONObject = JSONObject()) : SessionStore {
        override fun read() = JSONObject(v.toString())
        override fun write(value: JSONObject) { v = value }
        override fun clear() { v = JSONObject() }
    }

    // Session n carries refreshToken rn, accessToken an and sessionId sn, so the Authorization
    // header and the store show which session was used.
    private fun ses(n: Int) = JSONObject().put("refreshToken", "r$n").put("accessToken", "a$n").put("userId", "u").put("sessionId", "s$n")
    private fun err(code: String) = """{"error":{"code":"$code"}}"""
    // onMainThread answers false here, unlike the store test, which passes true.
    private fun api(store: SessionStore, answer: (Request) -> Pair<Int, String>) =
        PrivetorApi("http://x", store, client = fake(answer), onMainThread = { false })

    @Test // a 401 refreshes once and retries once; invalid_session clears the session; a refresh gone stale is discarded
    fun refresh() = runBlocking {
        val seen = mutableListOf<String>()
        var me = err("unauthorized")
        var refresh = { 200 to ses(2).toString() }
        val store = Mem()
        // Logs each request's path and Authorization header. The refresh path answers through the
        // swappable refresh lambda, and every other path gets 401 with the current body me.
        val api = api(store) { r ->
            seen += "${r.url.encodedPath} ${r.header("Authorization")}"
            if (r.url.encodedPath == "/v1/auth/refresh") refresh() else 401 to me
        }
        api.saveSession(ses(1))
        // Trace: /v1/me with a1 gets 401 unauthorized, one refresh without a bearer yields session
        // 2, and the single retry with a2 gets 401 again. That 401 is thrown rather than starting
        // a second refresh.
        assertEquals(401, (runCatching { api.request("/v1/me") }.exceptionOrNull() as ApiFailure).status)
        assertEquals(listOf("/v1/me Bearer a1", "/v1/auth/refresh null", "/v1/me Bearer a2"), seen)
        assertEquals("r2", store.v.getString("refreshToken"))
        // invalid_session fails at once, with no refresh, and clears both the client's session and
        // the store.
        seen.clear(); me = err("invalid_session")
        runCatching { api.request("/v1/me") }
        assertEquals(listOf("/v1/me Bearer a2"), seen)
        assertFalse(api.hasSession); assertEquals(0, store.v.length())
        // The latches hold the refresh inside the interceptor while the test saves session 3. The
        // refresh answer built from session 2 then arrives late, and the request fails.
        val entered = CountDownLatch(1); val go = CountDownLatch(1)
        refresh = { entered.countDown(); go.await(); 200 to ses(2).toString() }
        me = err("unauthorized")
        api.saveSession(ses(1))
        val call = async(Dispatchers.IO) { runCatching { api.request("/v1/me") } }
        entered.await(); api.saveSession(ses(3)); go.countDown()
        assertTrue(call.await().isFailure)
        // Session 3 is still stored, so the late refresh result was discarded instead of
        // overwriting it.
        assertEquals("r3", store.v.getString("refreshToken"))
    }

    @Test // entry drops deviceId after 400 invalid_request only; sign-out queue keyed by session; finishSignOut
    fun entryAndSignOut() = runBlocking {
        val bodies = mutableListOf<String>()
        var status = 404
        var logout = 503
        val api = api(Mem()) { r ->
            val b = r.text().also { bodies += it }
            when {
                r.url.encodedPath == "/v1/auth/logout" -> logout to "{}"
                "deviceId" in b -> status to err(if (status == 404) "not_found" else "invalid_request")
                else -> 200 to """{"mode":"password"}"""
            }
        }
        // While the status is 404, the first entry fails with not_found and is swallowed.
        // Switching to 400 invalid_request makes the client resend without deviceId and omit it on
        // later calls. The bodies therefore read sent, sent, omitted, omitted.
        runCatching { api.entry("a@b.co", "d") }
        status = 400
        repeat(2) { assertEquals("password", api.entry("a@b.co", "d").getString("mode")) }
        assertEquals(listOf(true, true, false, false), bodies.map { "deviceId" in it })
        val pending = Mem()
        // Signing out twice with session 1 queues a single entry under sessions, keyed by session
        // id; signOut returns s1.
        api.saveSession(ses(1)); api.signOut(pending)
        api.saveSession(ses(1)); assertEquals("s1", api.signOut(pending))
        assertFalse(api.hasSession)
        assertEquals(1, pending.v.getJSONObject("sessions").length())
        // While logout answers 503, finishSignOut returns false and keeps the entry. After a 200
        // response it returns true and empties the pending store.
        assertFalse(api.finishSignOut(pending))
        assertEquals(1, pending.v.getJSONObject("sessions").length())
        logout = 200
        assertTrue(api.finishSignOut(pending))
        assertEquals(0, pending.v.length())
    }

    @Test // a failed store read answers "no session" for a second before the file is read again
    fun unreadableStore() {
        var t = 0L; var reads = 0
        val store = object : SessionStore {
            override fun read(): JSONObject { reads++; throw IOException() }
            override fun write(value: JSONObject) {}
            override fun clear() {}
        }
        // nowMillis reads the test clock t.
        val api = PrivetorApi("http://x", store, nowMillis = { t }, onMainThread = { true })
        // The failing read sets unreadable and answers no session. At t = 999 the store is not
        // read again; at t = 1000 it is.
        assertFalse(api.hasSession); assertTrue(api.unreadable); assertEquals(1, reads)
        t = 999; api.hasSession; assertEquals(1, reads)
        t = 1000; api.hasSession; assertEquals(2, reads)
    }

    @Test // retryTemporary spends its attempts on temporary failures only; which failures are temporary
    fun retries() = runBlocking {
        var n = 0
        // A 503 is temporary, so retryTemporary(3) runs the block three times and rethrows the
        // last ApiFailure. With 0 the block still runs once, and a 400 invalid_request is not
        // retried at all.
        assertTrue(runCatching { retryTemporary(3) { n++; throw ApiFailure(503, "x") } }.exceptionOrNull() is ApiFailure)
        assertEquals(3, n)
        n = 0; runCatching { retryTemporary(0) { n++; throw IOException() } }; assertEquals(1, n)
        n = 0; runCatching { retryTemporary { n++; throw ApiFailure(400, "invalid_request") } }; assertEquals(1, n)
        // Temporary: 500, 429, 401 unauthorized and IO errors. Not temporary: 401 invalid_session,
        // 404 and other exceptions.
        assertEquals(
            listOf(true, true, true, true, false, false, false),
            listOf(ApiFailure(500, "x"), ApiFailure(429, "x"), ApiFailure(401, "unauthorized"), IOException(),
                ApiFailure(401, "invalid_session"), ApiFailure(404, "x"), IllegalStateException()).map { it.temporary },
        )
    }

    @Test // client headers and the device name they carry
    fun headers() {
        // The maker is capitalised and left out when the model already begins with it, so both
        // spellings give the same name.
        assertEquals("Google Pixel 7a; Android 16", deviceHeader("google", "Pixel 7a", "16"))
        assertEquals("Google Pixel 7a; Android 16", deviceHeader("Google", "Google Pixel 7a", "16"))
        // The semicolon and newline are removed and the space kept. A null maker is skipped, and a
        // null version leaves plain "Android".
        assertEquals("Pixel 7; Android", deviceHeader(null, "Pix;el\n 7", null))
        // The name part before the semicolon is capped at 64 characters.
        assertEquals(64, deviceHeader("M", "x".repeat(99), "1")!!.substringBefore(';').length)
        // A blank maker and a blank model give null rather than a header.
        assertNull(deviceHeader(" ", "\t", "16"))
        // With these arguments only the client header is produced, written as android/versionName
        // (versionCode).
        assertEquals(mapOf("X-Privetor-Client" to "android/2.1.52-dev (88)"), clientHeaders("2.1.52-dev", 88, null, "", "1"))
    }

    @Test // invitation codes and links, contact links, public ids, emails and names
    fun identity() {
        val l = "https://dev.sample-app.example"
        // Codes are trimmed and uppercased. They are accepted bare, as a /i/ link on the given
        // host, or as an invite deep link.
        listOf(" ab2c9k ", "$l/i/ab2c9k", "privetor://invite/AB2C9K").forEach { assertEquals("AB2C9K", registrationInvite(it, l)) }
        // Refused: a code containing O, five characters, an extra path segment, a query, another
        // host, or a /c/ link.
        listOf("AB2C9O", "AB2C9", "$l/i/AB2C9K/x", "$l/i/AB2C9K?x=1", "https://x.example/i/AB2C9K", "$l/c/AB2C9K")
            .forEach { assertNull(it, registrationInvite(it, l)) }
        // A token of 32 lowercase hex characters is accepted from a /c/ link or a contact deep
        // link.
        val t = "0123456789abcdef".repeat(2)
        assertEquals(t, contactToken("$l/c/$t", l)); assertEquals(t, contactToken("privetor://contact/$t", l))
        // Refused: an extra leading path segment, uppercase, a fragment, plain http, or the invite
        // scheme.
        listOf("$l/x/c/$t", "$l/c/${t.uppercase()}", "$l/c/$t#f", "http://dev.sample-app.example/c/$t", "privetor://invite/$t")
            .forEach { assertNull(it, contactToken(it, l)) }
        // Spaces are dropped; the result must be nine digits not starting with 0. Formatting
        // groups digits by three and returns other text unchanged.
        assertEquals("123456789", normalizedPublicId(" 123 456 789"))
        assertNull(normalizedPublicId("023456789")); assertNull(normalizedPublicId("12345678"))
        assertEquals("123 456 789", formattedPublicId("123456789")); assertEquals("12-3", formattedPublicId("12-3"))
        // Emails are trimmed and lowercased. Refused: a one-letter top-level domain, a dot before
        // @, a space, and a 255-character address.
        assertEquals("ann@example.com", normalizedEmail(" Ann@Example.COM "))
        listOf("a@b.c", "ann.@x.com", "a b@x.com", "a@x.com".padStart(255, 'a')).forEach { assertNull(it, normalizedEmail(it)) }
        // Names keep at most 60 characters without splitting a cluster: 59 a's plus e and a
        // combining accent make 61 chars, and a cut at 60 would fall inside the e cluster, so the
        // whole cluster goes.
        assertEquals("a".repeat(59), clipName("a".repeat(59) + "e\u0301"))
        assertEquals("a".repeat(60), clipName("a".repeat(60)))
    }
}
