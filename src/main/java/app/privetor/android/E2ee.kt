package app.privetor.android

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement
import org.json.JSONObject

object E2eeCrypto {
    fun hash(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    fun encode(data: ByteArray): String = Base64.getEncoder().encodeToString(data)

    fun decode(text: String): ByteArray = Base64.getDecoder().decode(text)

    fun sign(key: PrivateKey, text: String): String =
        encode(Signature.getInstance("SHA256withECDSA").run { initSign(key); update(text.toByteArray()); sign() })

    fun verify(key: PublicKey, text: String, signature: String): Boolean = runCatching {
        Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(text.toByteArray()); verify(decode(signature)) }
    }.getOrDefault(false)

    fun publicKey(encoded: String): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(decode(encoded)))
}

/** The call and media room that a key exchange is bound to. */
data class E2eeCallIds(val callId: String, val room: String)

/** This device's signing key, kept in the platform keystore. */
class DeviceIdentity {
    class Key(val publicKey: PublicKey, val privateKey: PrivateKey)

    /** True when the last [load] had to make a new key although the account had one here before. */
    var renewed = false
        private set

    fun load(alias: String, hadAccount: () -> Boolean): Key {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? PrivateKey)?.let { return Key(store.getCertificate(alias).publicKey, it) }
        renewed = hadAccount()
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        generator.initialize(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build(),
        )
        val pair = generator.generateKeyPair()
        return Key(pair.public, pair.private)
    }
}

/**
 * One side of a call's key exchange: an ephemeral key signed with the device key. The peer's
 * signed offer gives the shared media key through ECDH.
 */
class E2eeHandshake(
    private val ids: E2eeCallIds,
    private val userId: String,
    private val sessionId: String,
    private val identityKey: PublicKey,
    private val sign: (String) -> String,
) {
    private val ephemeral = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /** The peer whose offer was verified; its media must come from this identity. */
    var peerIdentity: String? = null
        private set

    private fun signed(user: String, key: String) = "${ids.callId}:${ids.room}:$user:$key"

    fun offer(): JSONObject {
        val key = E2eeCrypto.encode(ephemeral.public.encoded)
        return JSONObject().put("sessionId", sessionId).put("publicKey", key)
            .put("identityKey", E2eeCrypto.encode(identityKey.encoded))
            .put("signature", sign(signed(userId, key)))
    }

    /** The shared key for [peerId]'s offer, or null when its signature does not hold. */
    fun accept(peerId: String, peer: JSONObject): ByteArray? {
        val key = peer.optString("publicKey")
        val identity = runCatching { E2eeCrypto.publicKey(peer.getString("identityKey")) }.getOrNull() ?: return null
        if (!E2eeCrypto.verify(identity, signed(peerId, key), peer.optString("signature"))) return null
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(ephemeral.private)
        agreement.doPhase(E2eeCrypto.publicKey(key), true)
        peerIdentity = peerId
        return E2eeCrypto.hash(agreement.generateSecret() + ids.room.toByteArray())
    }
}
