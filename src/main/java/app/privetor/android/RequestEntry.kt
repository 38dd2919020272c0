/*
 * Sends the normalized email with the device id, then records the address and the reply's
 * challenge mode.
 */
package app.privetor.android

// ── Регистрация / вход ─────────────────────────────────────────────────────

internal suspend fun ConnectedViewModel.requestEntry(value: String) {
    val email = normalizedEmail(value) ?: return setError("Неверный адрес почты")
    val challenge = api.entry(email, settings.deviceId)
    setEmail(email)
    setChallenge(challenge.getString("mode"))
}
