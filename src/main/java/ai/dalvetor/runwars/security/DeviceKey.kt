package ai.dalvetor.runwars.security

import ai.dalvetor.runwars.data.ChunkSigner
import ai.dalvetor.runwars.data.repo.DeviceKeyProvider
import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * The device's EC P-256 key pair in the Android Keystore: made for the sign-in challenge (which
 * goes into its attestation), it signs chunks and finishes. Values go out in Base64 (no wrap).
 */
class DeviceKey(context: Context) : DeviceKeyProvider, ChunkSigner {

    /** Makes a new key pair whose attestation carries [challenge]; its public key, or null. */
    override fun ensureKey(challenge: ByteArray): String? =
        runCatching { b64(generate(challenge).encoded) }.getOrNull()

    /** The key's certificate chain, leaf first, or null without a key. */
    override fun attestationChain(): List<String>? =
        keyStore().getCertificateChain(ALIAS)?.map { b64(it.encoded) }

    /** SHA256withECDSA over the UTF-8 payload; a key is made first if there is none. */
    override fun sign(payload: String): String {
        val key = keyStore().getKey(ALIAS, null) as? PrivateKey
            ?: run { generate(null); keyStore().getKey(ALIAS, null) as PrivateKey }
        val sig = Signature.getInstance(SIGNATURE)
        sig.initSign(key)
        sig.update(payload.toByteArray(Charsets.UTF_8))
        return b64(sig.sign())
    }

    /** "attested" for a key in secure hardware, "software" for another key, "none" without one. */
    fun attestationLevel(): String {
        val key = runCatching { keyStore().getKey(ALIAS, null) as? PrivateKey }.getOrNull() ?: return "none"
        val info = runCatching {
            KeyFactory.getInstance(key.algorithm, ANDROID_KEYSTORE).getKeySpec(key, KeyInfo::class.java)
        }.getOrNull() ?: return "none"
        @Suppress("DEPRECATION")
        return if (info.isInsideSecureHardware) "attested" else "software"
    }

    private fun generate(challenge: ByteArray?): java.security.PublicKey {
        val spec = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
        if (challenge != null) spec.setAttestationChallenge(challenge)
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        kpg.initialize(spec.build())
        return kpg.generateKeyPair().public
    }

    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val ALIAS = "runwars_device_key"
        const val SIGNATURE = "SHA256withECDSA"
    }
}
