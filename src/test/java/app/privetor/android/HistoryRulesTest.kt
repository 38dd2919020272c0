/*
 * Checks how call records become history: the outcome label of each call, the short date shown for
 * it, which calls a person's card lists, and how parsing and the event feed treat malformed
 * records.
 */
package app.privetor.android

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class HistoryRulesTest {
    /**
     * org.json removes a key put with null, so a null reason or connection time leaves that field
     * absent.
     */
    private fun json(id: String = "c", from: String = "me", to: String = "bob", state: String = "ended", reason: String? = null, at: String? = null) =
        JSONObject().put("id", id).put("callerId", from).put("calleeId", to).put("state", state).put("reason", reason)
            .put("createdAt", "2026-03-05T10:00:00Z").put("connectedAt", at).put("version", 1)

    private fun call(from: String, to: String, state: String = "ended", reason: String? = null, at: String? = null, id: String = "c") =
        ServerCall.parse(json(id, from, to, state, reason, at))

    @Test
    fun outcomeDateAndRecentCalls() {
        val at = "2026-03-05T10:00:05Z"
        assertEquals(
            listOf("Идёт звонок", "Исходящий", "Входящий", "Отклонённый", "Отклонённый", "Без ответа", "Пропущенный", "Пропущенный"),
            listOf(
                call("me", "bob", "ringing"), call("me", "bob", "ended", "completed", at), call("bob", "me", "ended", "completed", at),
                call("me", "bob", reason = "declined"), call("bob", "me", reason = "declined"), call("me", "bob", reason = "no_answer"),
                call("bob", "me", reason = "cancelled"), call("bob", "me", reason = "filtered"),
            ).map { outcome(it, "me") },
        )
        // The clock is in UTC, so a time given at +02:00 shows as 10:00 on the same day. The day
        // before shows as yesterday, earlier this year as day and month, an earlier year in full,
        // and unparseable text as empty.
        val now = java.time.ZonedDateTime.parse("2026-03-05T18:00:00Z")
        assertEquals(
            listOf("10:00", "10:00", "вчера", "7 янв.", "31.12.2025", ""),
            listOf("2026-03-05T10:00:00Z", "2026-03-05T12:00:00+02:00", "2026-03-04T23:59:00Z", "2026-01-07T00:00:00Z", "2025-12-31T10:00:00Z", "soon")
                .map { callShortDate(it, now) },
        )
        // Even indexes are incoming calls and odd ones outgoing, with index 2 the only one with
        // cid. Bob's six calls yield the first five in order.
        val history = "bbcbbbb".mapIndexed { i, p -> val peer = if (p == 'b') "bob" else "cid"; call(if (i % 2 == 0) peer else "me", if (i % 2 == 0) "me" else peer, id = "c$i") }
        assertEquals(listOf("c0", "c1", "c3", "c4", "c5"), recentCalls(history, "me", "bob").map { it.id })
        assertEquals(listOf("c2"), recentCalls(history, "me", "cid").map { it.id })
    }

    @Test
    fun parseRejectsBadCalls_feedSkipsThem() {
        assertThrows(Exception::class.java) { ServerCall.parse(json().apply { remove("id") }) }
        assertThrows(Exception::class.java) { ServerCall.parse(json().put("version", "new")) }
        assertThrows(Exception::class.java) { ServerCall.parse(json().apply { remove("createdAt") }) }
        val event = { p: Any -> JSONObject().put("type", "call.updated").put("payload", p) }
        // Only call.updated events with a parsable object payload survive. Plain values, other
        // types, a bad version, a string payload and a missing payload are all skipped.
        val feed = JSONArray().put(event(json("a"))).put("text").put(7).put(JSONObject().put("type", "other").put("payload", json("b")))
            .put(event(json("c").put("version", "x"))).put(event("{}")).put(JSONObject().put("type", "call.updated")).put(event(json("d")))
        assertEquals(listOf("a", "d"), feedCalls(feed).map { it.id })
    }
}
