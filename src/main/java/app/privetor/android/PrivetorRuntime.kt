package app.privetor.android

import android.content.Context
import android.os.Build
import kotlinx.coroutines.flow.MutableSharedFlow

object PrivetorRuntime {
    /** Keys of the account-replaced marker. */
    const val REPLACED_USER = "replacedUser"
    const val REPLACED_BY = "replacedBy"

    @Volatile private var instance: PrivetorApi? = null

    /** Call updates received outside the screen's own stream, such as from push. */
    val callUpdates = MutableSharedFlow<ServerCall>(extraBufferCapacity = 16)

    /** Emits when this device's session was ended elsewhere. */
    val signedOutElsewhere = MutableSharedFlow<String>(extraBufferCapacity = 4)

    /** A separate vault holding a sign-out still to be delivered. */
    fun pendingSignOut(context: Context): SessionStore = SessionVault(context.applicationContext, "privetor_pending_signout")

    /** The one client per process; its session is this process's session. */
    @Synchronized
    fun api(context: Context): PrivetorApi {
        // Once created, the client is reused and later context arguments are ignored.
        instance?.let { return it }
        // The application context is used so the process-wide client holds no Activity.
        val appContext = context.applicationContext
        val connection = appContext.getSharedPreferences("privetor_connection", Context.MODE_PRIVATE)
        // A session must never carry over from one API origin to another: a changed origin
        // clears the stored session and pending call actions.
        val vault = SessionVault(appContext)
        // A missing marker, as on first launch, counts as a changed origin and also clears.
        if (connection.getString("sessionOrigin", null) != "https://api.dev.example") {
            // The marker is written only after the vault clears, so a failed clear is retried the
            // next time the client is created.
            if (runCatching { vault.clear() }.isSuccess) {
                connection.edit()
                    .putString("sessionOrigin", "https://api.dev.example")
                    .remove("pendingEnd")
                    .remove("pendingStart")
                    .apply()
            }
        }
        return PrivetorApi(
            "https://api.dev.example",
            vault,
            clientHeaders(
                BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE,
                Build.MANUFACTURER,
                Build.MODEL,
                Build.VERSION.RELEASE,
            ),
        ).also { instance = it }
    }
}
