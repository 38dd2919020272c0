package app.privetor.android

import java.io.IOException

/** An answer of the API that is not a success, or a session that is gone. */
class ApiFailure(
    val status: Int,
    val code: String,
    val reason: String? = null,
    val device: String? = null,
    message: String? = null,
    val retryAtIso: String? = null,
) : IOException(message ?: code) {
    /** The session is over for good: signing in again is the only way on. */
    val sessionOver get() = status == 401 && code == "invalid_session"
}
