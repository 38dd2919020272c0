package app.privetor.android

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/**
 * Receives push messages: session replacement notices and call notifications. A call push
 * may carry an embedded call snapshot, which is acted on locally before the queued fetch
 * reconciles with the server.
 */
class PrivetorMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // The token itself is not passed. A "register" job is queued with an empty argument.
        PrivetorPush.enqueue(this, "register", "")
    }
    override fun onMessageReceived(message: RemoteMessage) {
        // A session replacement notice carries no call id; it signs this device out.
        if (message.data["callId"] == null && message.data["type"] == "session.replaced") {
            PrivetorPush.signedOutElsewhere(this, message.data)
            return
        }
        val callId = message.data["callId"] ?: return
        // A call id that is not a UUID drops the whole message, including the queued fetch.
        if (runCatching { UUID.fromString(callId) }.isFailure) return
        // The send instant from the payload refines the server clock offset.
        message.data["sentAt"]?.let { sentAt ->
            runCatching { Instant.parse(sentAt).toEpochMilli() }.getOrNull()?.let(serverClock::recordPush)
        }
        // Record the embedded snapshot before any fetch, so acting on it is a local act;
        // the fetch below is then the version-gated reconciler.
        val api = PrivetorRuntime.api(this)
        val me = api.userId
        // The call snapshot travels under its own data key.
        val embedded = message.data["call"]
        // Only a payload addressed to the signed-in account is acted on.
        if (api.hasSession && me.isNotEmpty() &&
            message.data["recipientId"] == me &&
            embedded != null && embedded.length <= 4_096
        ) {
            // An unreadable embedded call is ignored; the fetch below still runs.
            val carried = runCatching { ServerCall.parse(JSONObject(embedded)) }.getOrNull()
            // The snapshot must be the pushed call and must involve this account as caller or
            // callee.
            if (carried != null && carried.id == callId && me in listOf(carried.callerId, carried.calleeId)) {
                // Nothing is shown, reconciled or emitted unless record returns true.
                if (PrivetorPush.record(this, carried)) {
                    // Only a ringing call with this account as callee raises a notification. Every
                    // other state is reconciled.
                    if (carried.state == "ringing" && carried.calleeId == me) {
                        PrivetorPush.show(this, carried, "Privetor", carried.remainingRingMillis())
                    } else {
                        PrivetorPush.reconcile(this, carried, me)
                    }
                    // A foreground app is told too.
                    PrivetorRuntime.callUpdates.tryEmit(carried)
                }
            }
        }
        // Any message with a valid call id queues the fetch, whether the snapshot was used or
        // ignored.
        PrivetorPush.enqueue(this, "incoming", callId)
    }
}
