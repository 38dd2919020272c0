package app.privetor.android

import android.content.Context
import java.util.UUID

/** Per-device values kept in the privetor_connection preferences. */
class DeviceSettings(context: Context) {
    private val prefs = context.getSharedPreferences("privetor_connection", Context.MODE_PRIVATE)

    val deviceId: String
        get() = prefs.getString("deviceId", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).apply() }

    /** The call whose end still has to reach the server. */
    var pendingEnd: String
        get() = prefs.getString("pendingEnd", "").orEmpty()
        set(value) = prefs.edit().putString("pendingEnd", value).apply()
}
