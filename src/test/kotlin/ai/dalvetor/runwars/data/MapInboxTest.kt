/*
 * Covers MapRepository's ownership sync into Room, ProfileRepository's inbox and CityRepository's
 * refresh against StandIn's server. Users are switched inside a test by logout and signIn. runLoop
 * records and finishes ActivityUploadTest's square walk for whoever is signed in, so each user
 * captures the same cells.
 */
package ai.dalvetor.runwars.data

import ai.dalvetor.runwars.data.db.RunWarsDatabase
import ai.dalvetor.runwars.data.repo.ActivityRepository
import ai.dalvetor.runwars.data.repo.AuthRepository
import ai.dalvetor.runwars.data.repo.CityRepository
import ai.dalvetor.runwars.data.repo.MapRepository
import ai.dalvetor.runwars.data.repo.ProfileRepository
import ai.dalvetor.runwars.data.store.SessionStore
import ai.dalvetor.runwars.domain.model.World
import ai.dalvetor.runwars.testing.StandIn
import android.app.Application
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Ownership delta sync into Room, a steal's notification in the inbox, and the city, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MapInboxTest {
    private lateinit var koin: Koin

    @Before fun setUp() { koin = StandIn.startApp() }

    @After fun tearDown() = stopKoin()

    @Test
    fun ownershipSyncsFullThenByDeltaAndTheVictimIsNotified() = runBlocking {
        val map = koin.get<MapRepository>()
        val db = koin.get<RunWarsDatabase>()
        val alice = StandIn.signIn("alice@example.org").user!!.id
        runLoop()
        // The first sync of a world is full, and every synced cell belongs to the first user.
        val full = map.sync("foot")
        assertTrue(full.full && full.upserted > 0)
        assertTrue(map.cells("foot").all { it.ownerId == alice && it.strength > 0 })

        koin.get<AuthRepository>().logout()
        val bob = StandIn.signIn("bob@example.org").user!!.id
        runLoop()
        // The second sync is a delta from the stored asOf. It covers the same cells, now owned by
        // the second user, who walked the same loop.
        val delta = map.sync("foot")
        assertFalse(delta.full)
        assertEquals(full.upserted, delta.upserted)
        assertTrue(map.cells("foot").all { it.ownerId == bob })
        assertEquals(delta.asOf, db.ownership().meta("foot")!!.asOf)
        assertTrue(koin.get<SessionStore>().current().lastOwnershipSyncAt > 0)

        koin.get<AuthRepository>().logout()
        StandIn.signIn("alice@example.org")
        val profile = koin.get<ProfileRepository>()
        // The first user lost cells, so one cells_lost notification waits, with a link to the map
        // at a cell.
        profile.syncInbox()
        val lost = profile.observeInbox().first().single()
        assertEquals("cells_lost", lost.kind)
        assertTrue(lost.deeplink!!.startsWith("runwars://map?h3="))
        assertEquals(1, profile.observeUnread().first())

        // local = false marks the item read on the server, so after the Room inbox is cleared and
        // synced again it returns with readAt set.
        profile.markRead(lost.id, local = false)
        assertEquals(0, profile.observeUnread().first())
        db.inbox().clear()
        profile.syncInbox()
        assertNotNull(profile.observeInbox().first().single().readAt)

        koin.get<AuthRepository>().logout()
        // Logging out empties the local inbox.
        assertTrue(profile.observeInbox().first().isEmpty())
    }

    @Test
    fun cityRulesAndStyleComeFromTheServer() = runBlocking {
        StandIn.signIn("city@example.org")
        val city = koin.get<CityRepository>()

        val dto = city.refresh()

        // The city from StandIn's server has four districts, a four-number bbox and newbieDays 5,
        // and its style is served locally.
        assertEquals(4, dto.districts.size)
        assertEquals(4, dto.bboxArray!!.size)
        assertEquals(5, city.rules.value.newbieDays)
        assertTrue(city.styleUrl().startsWith("http://127.0.0.1:"))
        assertTrue(city.styleJson()!!.startsWith("{"))
    }

    /**
     * Records the loop and finishes it; the test fails here unless tryFinish succeeds.
     */
    private suspend fun runLoop() {
        val repo = koin.get<ActivityRepository>()
        val id = repo.createLocal(World.FOOT).id
        ActivityUploadTest.loop().forEach { repo.appendPoint(id, it) }
        repo.prepareFinish(id)
        assertTrue(repo.tryFinish(id))
    }
}
