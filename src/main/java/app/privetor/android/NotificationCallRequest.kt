package app.privetor.android

/** A call that the incoming-call notification asked to open. */
data class NotificationCallRequest(val id: String)
