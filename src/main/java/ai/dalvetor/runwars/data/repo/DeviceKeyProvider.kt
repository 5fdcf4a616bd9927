package ai.dalvetor.runwars.data.repo

/** Ключ устройства для аттестации. */
interface DeviceKeyProvider {
    /** Цепочка сертификатов attestation или null. */
    fun attestationChain(): List<String>?
    /** Ключ устройства для challenge или null. */
    fun ensureKey(challenge: ByteArray): String?
}
