/*
 * Pins the canonical text that upload chunks are signed over, and the chunk sequence rules.
 * ChunkCanonical turns each track point into a JSON array with fixed field order and fixed
 * decimals, joins the points, hashes them and builds the chunk and finish payload strings.
 * ChunkSeq numbers the chunks and decides what to do when the server expects a different sequence
 * number than the one sent.
 */
package ai.dalvetor.runwars.domain

import ai.dalvetor.runwars.domain.model.TrackPoint
import ai.dalvetor.runwars.domain.signing.ChunkCanonical
import ai.dalvetor.runwars.domain.signing.ChunkSeq
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SigningTest {

    @Test
    fun canonicalFormOfPointsAndPayloads() {
        val p = TrackPoint(1_700_000_000_123, 55.7512345678, -37.0000004, 4.25, -0.04, 3.456, 10.0, mock = true, stepsCum = 42)
        // Traced: the latitude goes to 6 decimals (55.751235) and -37.0000004 to -37.0. 4.25
        // becomes 4.3, -0.04 folds to 0.0, and 3.456 goes to 3.46. mock is written as 1, and the
        // step count stays 42.
        assertEquals("[1700000000123,55.751235,-37.0,4.3,0.0,3.46,10.0,1,42]", ChunkCanonical.pointJson(p))
        // Exact binary value rounds half-up: 0.15 is just below, 0.25 exact; NaN and -0 fold.
        assertEquals("0.1", ChunkCanonical.dec(0.15, 1))
        assertEquals("0.3", ChunkCanonical.dec(0.25, 1))
        assertEquals("0.0", ChunkCanonical.dec(Double.NaN, 2))
        assertEquals("0.0", ChunkCanonical.dec(-0.001, 2))
        assertEquals("100.0", ChunkCanonical.dec(100.0, 6))

        val points = listOf(p, p.copy(tsMs = p.tsMs + 1000, mock = false))
        val json = ChunkCanonical.pointsJson(points)
        assertEquals("[${ChunkCanonical.pointJson(points[0])},${ChunkCanonical.pointJson(points[1])}]", json)
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", ChunkCanonical.sha256Hex(""))
        // The chunk payload is the id, the sequence number and the SHA-256 hex of the points JSON,
        // joined by colons.
        assertEquals("act-1:3:${ChunkCanonical.sha256Hex(json)}", ChunkCanonical.chunkPayload("act-1", 3, json))
        // The finish payload is the id, the word finish, the last sequence number and the given
        // time string, joined by colons.
        assertEquals("act-1:finish:3:2026-01-01T00:00:00Z", ChunkCanonical.finishPayload("act-1", 3, "2026-01-01T00:00:00Z"))
    }

    @Test
    fun sequenceAndConflictRules() {
        // Any value below 1 maps to 1, for example -4 gives 1; otherwise the next number is the
        // value plus one.
        assertEquals(ChunkSeq.FIRST, ChunkSeq.next(ChunkSeq.NONE))
        assertEquals(1, ChunkSeq.next(-4))
        assertEquals(6, ChunkSeq.next(5))
        assertFalse(ChunkSeq.hasChunks(ChunkSeq.NONE))
        assertTrue(ChunkSeq.hasChunks(1))

        // If the server expects 7 after 5 was sent, 5 is already in. If it expects 3 or 1, the
        // upload resends from there. If it expects 5 again, or 0, the case cannot be resolved.
        assertEquals(ChunkSeq.ConflictAction.AlreadyAccepted, ChunkSeq.onConflict(sentSeq = 5, expectedSeq = 7))
        assertEquals(ChunkSeq.ConflictAction.ResendFrom(3), ChunkSeq.onConflict(sentSeq = 5, expectedSeq = 3))
        assertEquals(ChunkSeq.ConflictAction.ResendFrom(1), ChunkSeq.onConflict(sentSeq = 5, expectedSeq = 1))
        assertEquals(ChunkSeq.ConflictAction.Unresolvable, ChunkSeq.onConflict(sentSeq = 5, expectedSeq = 5))
        assertEquals(ChunkSeq.ConflictAction.Unresolvable, ChunkSeq.onConflict(sentSeq = 5, expectedSeq = 0))
    }
}
