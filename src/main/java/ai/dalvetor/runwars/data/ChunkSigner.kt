package ai.dalvetor.runwars.data

/** Signs chunk payloads. */
interface ChunkSigner {
    /** Returns the signature of [payload]. */
    fun sign(payload: String): String
}
