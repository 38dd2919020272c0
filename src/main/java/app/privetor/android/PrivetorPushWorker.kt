package app.privetor.android

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class PrivetorPushWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    private suspend fun currentPushToken(): String = withTimeout(20_000) {
        FirebaseMessaging.getInstance().token.await()
    }

    override suspend fun doWork(): Result {
        val callId = inputData.getString("callId").orEmpty()
        // Register work retries without limit. Other actions retry while runAttemptCount is 0, 1
        // or 2 and fail on the fourth run.
        val registering = inputData.getString("action") == "register"
        return try {
            val api = PrivetorRuntime.api(applicationContext)
            // Sign-out is handled before the session check, so it still runs when no session is
            // left.
            if (inputData.getString("action") == "signout") {
                val pending = PrivetorRuntime.pendingSignOut(applicationContext)
                return if (api.finishSignOut(pending)) Result.success() else Result.retry()
            }
            // Without a session, retry only if stored data could not be read. Otherwise there is
            // nothing to do.
            if (!api.hasSession) return if (api.unreadable) Result.retry() else Result.success()

            when (inputData.getString("action")) {
                "register" -> {
                    if (FirebaseApp.getApps(applicationContext).isNotEmpty()) {
                        val token = currentPushToken()
                        if (token.isBlank()) return Result.retry()
                        api.request("/v1/devices/push", JSONObject().put("token", token))
                    }
                    Result.success()
                }
                "decline" -> {
                    val call = ServerCall.parse(api.request("/v1/calls/$callId"))
                    // Decline ends the call only while it still rings for this user.
                    if (call.state == "ringing" && call.calleeId == api.userId) {
                        api.request("/v1/calls/$callId/end", JSONObject())
                    }
                    Result.success()
                }
                "incoming" -> {
                    val call = ServerCall.parse(api.request("/v1/calls/$callId"))
                    if (PrivetorPush.record(applicationContext, call)) {
                        PrivetorRuntime.callUpdates.tryEmit(call)
                        val remaining = call.remainingRingMillis()
                        if (call.state == "ringing" && call.calleeId == api.userId && remaining > 0) {
                            val shown = PrivetorPush.show(applicationContext, call, "Privetor", remaining)
                            // The server is told about receipt only once, after the notification
                            // was shown. Its reply either refreshes the notification with the new
                            // remaining time or reconciles it.
                            if (shown && call.receivedAt == null) {
                                val updated = ServerCall.parse(
                                    api.request("/v1/calls/$callId/received", JSONObject())
                                )
                                if (updated.state == "ringing" && updated.receivedAt != null) {
                                    PrivetorPush.show(applicationContext, updated, "Privetor", updated.remainingRingMillis())
                                } else {
                                    PrivetorPush.reconcile(applicationContext, updated, api.userId)
                                }
                                PrivetorRuntime.callUpdates.tryEmit(updated)
                            }
                        } else {
                            PrivetorPush.reconcile(applicationContext, call, api.userId)
                        }
                    }
                    Result.success()
                }
                "end" -> {
                    api.request("/v1/calls/$callId/end", JSONObject())
                    val settings = DeviceSettings(applicationContext)
                    // Clear pendingEnd only when it names this call, so a pending end for another
                    // call is kept.
                    if (settings.pendingEnd == callId) settings.pendingEnd = ""
                    Result.success()
                }
                else -> Result.success()
            }
        } catch (exception: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so this clause must stay
            // above the next one or a timeout would be rethrown instead of retried.
            if (registering || runAttemptCount < 3) Result.retry() else Result.failure()
        } catch (exception: CancellationException) {
            // Rethrowing lets WorkManager stop or cancel the worker normally instead of treating
            // cancellation as a failure.
            throw exception
        } catch (exception: ApiFailure) {
            if (exception.sessionOver || exception.status in setOf(400, 403, 404)) {
                // Session ended or request rejected: stop retrying and drop the call notification.
                if (!registering) PrivetorPush.cancel(applicationContext, callId)
                Result.success()
            } else if (registering || runAttemptCount < 3) {
                Result.retry()
            } else {
                Result.failure()
            }
        } catch (exception: Exception) {
            if (registering || runAttemptCount < 3) Result.retry() else Result.failure()
        }
    }
}
