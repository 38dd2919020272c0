package app.privetor.android

import org.json.JSONArray
import org.json.JSONObject

/** The calls carried by the "call.updated" entries of a feed; unreadable entries are skipped. */
fun feedCalls(items: JSONArray): List<ServerCall> =
    (0 until items.length()).mapNotNull { position ->
        val entry = items.optJSONObject(position) ?: return@mapNotNull null
        // Non-object entries, other types and unparsable payloads all map to null and are dropped.
        entry.optString("type").takeIf { it == "call.updated" }
            ?.let { entry.optJSONObject("payload") }
            ?.let { runCatching { ServerCall.parse(it) }.getOrNull() }
    }

/** The string at [key], or null when it is JSON null or empty. */
fun JSONObject.nullable(key: String): String? {
    // Checked first because optString would turn JSON null into the text "null". A missing key
    // also returns null.
    if (isNull(key)) return null
    return optString(key).takeIf { it.isNotEmpty() }
}

/** Whether a state received outside the stream may replace the current one: it belongs to
 *  another call, or is a newer version of the same call. */
fun shouldApplyCall(current: ServerCall?, incoming: ServerCall): Boolean =
    current == null || current.id != incoming.id || incoming.version > current.version

/** Whether the pending end command targets this call; it must never be redirected onto a
 *  call the user did not touch. */
fun callEnding(pendingEnd: String, call: ServerCall?): Boolean =
    pendingEnd.isNotEmpty() && pendingEnd == call?.id
