/*
 * Runs ActivityRepository's upload pipeline against StandIn's server. Points are recorded locally,
 * ensureStarted creates the server activity, packPending builds chunks, uploadPending sends them,
 * and prepareFinish followed by tryFinish closes the run. Each test builds its graph with
 * StandIn.startApp and stops Koin afterwards. recordLoop and the companion's loop supply the same
 * square walk to every test, and MapInboxTest reuses it too. The tests cover lost acks and a
 * server that is behind, two concurrent finishes, a tampered chunk and the WorkManager worker.
 */
package ai.dalvetor.runwars.data

import ai.dalvetor.runwars.data.db.RunWarsDatabase
import ai.dalvetor.runwars.data.repo.ActivityRepository
import ai.dalvetor.runwars.data.repo.ShareRepository
import ai.dalvetor.runwars.domain.geo.Geo
import ai.dalvetor.runwars.domain.model.TrackPoint
import ai.dalvetor.runwars.domain.model.World
import ai.dalvetor.runwars.testing.StandIn
import ai.dalvetor.runwars.work.ChunkUploadWorker
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.encodedPath
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A recorded run's points packed into signed chunks, uploaded in order and finished, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ActivityUploadTest {
    private lateinit var koin: Koin
    /**
     * These getters resolve from koin on every use, since setUp reassigns it for each test.
     */
    private val repo get() = koin.get<ActivityRepository>()
    private val db get() = koin.get<RunWarsDatabase>()

    @Before fun setUp() { koin = StandIn.startApp() }

    @After fun tearDown() = stopKoin()

    @Test
    fun recordedRunIsChunkedSignedUploadedFinishedAndShared() = runBlocking {
        StandIn.signIn("walker@example.org")
        val id = recordLoop()
        repo.ensureStarted(id)

        // 109 points with the server's 50 per chunk: two full chunks now, the tail at finish.
        assertEquals(2, repo.packPending(id, force = false))
        assertTrue(repo.uploadPending(id))
        repo.prepareFinish(id)
        assertTrue(repo.tryFinish(id))

        val local = repo.byId(id)!!
        // The finish packed the tail as chunk 3, so lastSeq is 3. The local status stays
        // processing until fetchRemote reads the server's verdict, after which it reads done.
        assertEquals(ActivityRepository.STATUS_PROCESSING to 3, local.status to local.lastSeq)
        assertEquals(0, repo.pendingChunks())
        val dto = repo.fetchRemote(id)!!
        assertEquals("validated", dto.verdict)
        // Four sides of 27 steps of 15 m give 1620 m, and the server's distance may differ from
        // that by up to 120 m.
        assertEquals(1620.0, dto.distanceM!!, 120.0)
        assertTrue(dto.captures!!.loop > 0 && dto.captures!!.trail > 0)
        assertEquals(ActivityRepository.STATUS_DONE, repo.byId(id)!!.status)

        // The finished run's share card: created, polled until ready, its PNG downloaded.
        val share = koin.get<ShareRepository>()
        val card = share.createAndWait("activity", local.serverId!!)
        assertEquals("ready", card.status)
        // A PNG file begins with one non-ASCII byte followed by the letters PNG, so bytes 1 to 3
        // spell them.
        assertEquals("PNG", share.download(card.url!!).copyOfRange(1, 4).decodeToString())
    }

    @Test
    fun seqConflictsAreResolvedFromTheServersExpectedSeq() = runBlocking {
        StandIn.signIn("conflict@example.org")
        // Lost acks: the server already has 1 and 2 (409, expected 3), so both count as sent.
        val a = recordLoop()
        repo.ensureStarted(a)
        repo.packPending(a, force = false)
        assertTrue(repo.uploadPending(a))
        // resetFrom marks chunks from seq 1 onward as unsent locally, although the server already
        // holds them.
        db.chunks().resetFrom(a, 1)
        assertEquals(2, repo.pendingChunks())
        assertTrue(repo.uploadPending(a))
        assertEquals(0, repo.pendingChunks())

        // Server behind: 2 is sent first (409, expected 1), so 1 and 2 go again in order.
        val b = recordLoop()
        repo.ensureStarted(b)
        repo.packPending(b, force = false)
        // Marking chunk 1 as sent without sending it makes chunk 2 go out first.
        db.chunks().markSent(b, 1)
        assertTrue(repo.uploadPending(b))
        repo.prepareFinish(b)
        assertTrue(repo.tryFinish(b))
        assertEquals("validated", repo.fetchRemote(b)!!.verdict)
    }

    @Test
    fun aRunFinishedFromTwoPlacesAtOnceIsKeptWhole() = runBlocking {
        StandIn.signIn("twice@example.org")
        val id = recordLoop()
        repo.prepareFinish(id)
        // The first finish's start call answers late; the second finish starts, packs, uploads and finishes meanwhile.
        val startSent = CompletableDeferred<Unit>()
        // Every request passes through this interceptor. Only the first request whose path ends in
        // activities is held for 2 s, because complete returns true just once.
        koin.get<HttpClient>().plugin(HttpSend).intercept { request ->
            if (request.url.encodedPath.endsWith("activities") && startSent.complete(Unit)) delay(2_000)
            execute(request)
        }
        // The first finish runs on IO, so runBlocking's thread is free to run the second finish
        // while the first waits.
        val first = async(Dispatchers.IO) { repo.tryFinish(id) }
        startSent.await()
        assertTrue(repo.tryFinish(id))
        first.await()

        val a = repo.byId(id)!!
        // Still three chunks: the two finishes neither duplicated nor skipped a seq.
        assertEquals(ActivityRepository.STATUS_PROCESSING to 3, a.status to a.lastSeq)
        assertEquals("validated", repo.fetchRemote(id)!!.verdict)
    }

    @Test
    fun permanentChunkErrorFailsTheFinishingRun() = runBlocking {
        StandIn.signIn("tamper@example.org")
        val id = recordLoop()
        repo.ensureStarted(id)
        repo.packPending(id, force = false)
        val first = db.chunks().pending(id).first()
        // Only the signature field of the first pending chunk is replaced, so the server rejects
        // that chunk with a 400.
        db.chunks().upsert(first.copy(body = first.body.replace(Regex("\"signature\":\"[^\"]+\""), "\"signature\":\"AAAA\"")))
        repo.prepareFinish(id)

        // flushAll sends everything pending. The permanent error marks the run failed and stores
        // the server's status and code in lastError.
        repo.flushAll()

        val failed = repo.byId(id)!!
        assertEquals(ActivityRepository.STATUS_FAILED, failed.status)
        assertTrue(failed.lastError!!.startsWith("400 bad_signature"))
    }

    @Test
    fun uploadWorkerFromKoinsFactoryFlushesRecordingRuns() = runBlocking {
        StandIn.signIn("worker@example.org")
        val id = recordLoop()
        val context = ApplicationProvider.getApplicationContext<Application>()

        ChunkUploadWorker.enqueue(context)
        // The worker is looked up by the unique work name chunk-upload, and single() fails if none
        // or several are queued.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("chunk-upload").get().single()
        // Reporting every constraint as met lets the worker run now.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        var info = work
        // Polls up to 100 times at 100 ms intervals, about 10 s, refreshing the info until the
        // work reaches a finished state.
        repeat(100) { if (!info.state.isFinished) { Thread.sleep(100); info = WorkManager.getInstance(context).getWorkInfoById(work.id).get()!! } }

        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        val a = repo.byId(id)!!
        assertTrue(a.serverId != null)
        // lastSeq 2 means only the two full chunks went out. The 9-point tail stays unpacked
        // because the run was never finished.
        assertEquals(2, a.lastSeq)
        assertEquals(0, repo.pendingChunks())
    }

    /** A local recording of a 405 m square walked once around, a fix every 15 m and 5 s, in the stand-in's city. */
    private suspend fun recordLoop(): String {
        val id = repo.createLocal(World.FOOT).id
        loop().forEach { repo.appendPoint(id, it) }
        return id
    }

    companion object {
        /**
         * Starts 600 s in the past. Four sides of 27 steps give 1 + 108 = 109 points, each 5 s
         * later and 20 steps further than the previous one. The last point is therefore 60 s
         * before now, back at the corner where the walk began.
         */
        fun loop(lat: Double = 54.6250, lon: Double = 39.7200): List<TrackPoint> {
            var t = System.currentTimeMillis() - 600_000
            var here = TrackPoint(t, lat, lon, 5.0)
            val out = mutableListOf(here)
            for (bearing in listOf(90.0, 0.0, 270.0, 180.0)) repeat(27) {
                val next = Geo.offset(here.lat, here.lon, 15.0, bearing)
                t += 5_000
                here = TrackPoint(t, next.lat, next.lon, 5.0, stepsCum = here.stepsCum + 20)
                out += here
            }
            return out
        }
    }
}
