package ai.dalvetor.runwars.domain.signing

/**
 * Chunk sequence numbering and the conflict decision. The next seq is always
 * `lastSeq + 1`, starting from [FIRST].
 */
object ChunkSeq {

    /** Seq of the first chunk of a journey. */
    const val FIRST = 1

    /** "Last accepted" cursor of a fresh session — 0 means nothing accepted yet, so [next]
     *  returns [FIRST] for it. */
    const val NONE = 0

    /** Next seq to send given the last accepted one. */
    fun next(lastSeq: Int): Int = maxOf(lastSeq, NONE) + 1

    /** What to do after a conflict. [expectedSeq] is the server's cursor, [sentSeq] is what we just sent:
     *    - [ConflictAction.AlreadyAccepted]: the server is past what we sent.
     *    - [ConflictAction.ResendFrom]: we are behind — re-send from [expectedSeq].
     *    - [ConflictAction.Unresolvable]: anything else. */
    sealed interface ConflictAction {
        /** Already accepted — just advance. */
        data object AlreadyAccepted : ConflictAction
        /** Re-send starting at [seq], the server's cursor. */
        data class ResendFrom(val seq: Int) : ConflictAction
        /** Neither re-sending nor advancing resolves the conflict. */
        data object Unresolvable : ConflictAction
    }

    /**
     * With sentSeq 5: expected 7 gives AlreadyAccepted, expected 3 gives ResendFrom(3), and
     * expected 5 or 0 gives Unresolvable. The range 1 until sentSeq means a cursor below FIRST
     * never triggers a resend.
     */
    fun onConflict(sentSeq: Int, expectedSeq: Int): ConflictAction = when {
        // Server already past what we sent → it accepted these. Duplicate.
        expectedSeq > sentSeq -> ConflictAction.AlreadyAccepted
        // We are behind → resend contiguously from the server's cursor.
        expectedSeq in FIRST until sentSeq -> ConflictAction.ResendFrom(expectedSeq)
        // Cursor equals the sent seq or is below 1.
        else -> ConflictAction.Unresolvable
    }

    /** Whether any chunk has been accepted for [lastSeq]. */
    fun hasChunks(lastSeq: Int): Boolean = lastSeq >= FIRST
}
