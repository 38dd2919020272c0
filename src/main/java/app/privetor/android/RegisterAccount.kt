/*
 * Starts email signup by sending the normalized address, trimmed name, password and invite code
 * without authentication, then passes the reply to the signup challenge flow.
 */
package app.privetor.android

import org.json.JSONObject

internal suspend fun ConnectedViewModel.registerAccount(
    value: String,
    displayName: String,
    password: String,
    inviteCode: String,
) {
    // An address that does not normalize stops here with an error, and nothing is sent.
    val email = normalizedEmail(value) ?: return setError("Неверный адрес почты")
    // Код приглашения из ссылки имеет приоритет над введённым вручную.
    val body = JSONObject().put("email", email)
        .put("name", displayName.trim())
        .put("password", password)
        .put("inviteCode", registrationInvite(inviteCode, links) ?: inviteCode.trim())
    val result = api.request("/v1/auth/email/signup/start", body, authenticated = false)
    setEmail(email)
    acceptEmailChallenge(result, "signup")
}
