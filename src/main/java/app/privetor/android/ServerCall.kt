package app.privetor.android

import java.time.Instant
import org.json.JSONObject

/** A call as the server reports it; [version] grows with every change. */
data class ServerCall(
    val id: String,
    val callerId: String,
    val calleeId: String,
    val callerName: String,
    val calleeName: String,
    val state: String,
    val reason: String?,
    val media: String,
    val createdAt: String,
    val receivedAt: String?,
    val connectedAt: String?,
    val ringUntil: String,
    val version: Long,
    val peerDeleted: Boolean,
) {
    val terminal get() = state == "ended"

    /** The other party of this call as seen by [userId]. */
    fun peer(userId: String) = if (callerId == userId) calleeId else callerId

    fun peerName(userId: String) = if (callerId == userId) calleeName else callerName

    fun remainingRingMillis(now: Long = serverClock.now()): Long =
        (runCatching { Instant.parse(ringUntil).toEpochMilli() }.getOrDefault(0L) - now).coerceAtLeast(0L)

    companion object {
        fun parse(json: JSONObject) = ServerCall(
            id = json.getString("id"),
            callerId = json.getString("callerId"),
            calleeId = json.getString("calleeId"),
            callerName = json.optString("callerName"),
            calleeName = json.optString("calleeName"),
            state = json.getString("state"),
            reason = json.nullable("reason"),
            media = json.optString("media", "audio"),
            createdAt = json.getString("createdAt"),
            receivedAt = json.nullable("receivedAt"),
            connectedAt = json.nullable("connectedAt"),
            ringUntil = json.optString("ringUntil"),
            version = json.getLong("version"),
            peerDeleted = json.optBoolean("peerDeleted"),
        )
    }
}
