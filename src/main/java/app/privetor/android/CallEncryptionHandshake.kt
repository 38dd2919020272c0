package app.privetor.android

// The device key is stored under an alias derived from the server and the user.
internal suspend fun createE2eeHandshake(
    api: PrivetorApi,
    identity: DeviceIdentity,
    ids: E2eeCallIds,
    vault: SessionVault,
): E2eeHandshake {
    val account = "https://api.service.example:${api.userId}:"
    // Any '/' in the encoded hash becomes '_', so the alias never contains a slash.
    val alias =
        "privetor.e2ee." +
            E2eeCrypto.encode(E2eeCrypto.hash("https://api.service.example${api.userId}".toByteArray()))
                .replace('/', '_')
    // The callback reports whether the vault holds any entry under this server-and-user prefix.
    val key = identity.load(alias) {
        vault.read().keys().asSequence().any { it.startsWith(account) }
    }
    return E2eeHandshake(
        ids,
        api.userId,
        api.sessionId,
        key.publicKey,
    ) { string -> E2eeCrypto.sign(key.privateKey, string) }
}
