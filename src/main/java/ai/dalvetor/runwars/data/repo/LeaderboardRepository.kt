/*
 * Passes leaderboard and battle calls straight through to RunWarsApi and keeps no state or cache.
 */
package ai.dalvetor.runwars.data.repo

import ai.dalvetor.runwars.data.api.ApiException
import ai.dalvetor.runwars.data.api.BattleResponse
import ai.dalvetor.runwars.data.api.LeaderboardResponse
import ai.dalvetor.runwars.data.api.RunWarsApi

class LeaderboardRepository(private val api: RunWarsApi) {
    /**
     * Defaults period to "season" and cursor to null when callers omit them.
     */
    suspend fun leaderboard(
        world: String,
        scope: String,
        districtId: String?,
        period: String = "season",
        cursor: String? = null,
    ): LeaderboardResponse = api.leaderboard(world, scope, districtId, period, cursor)

    /**
     * Any ApiException from api.battle reaches the caller uncaught.
     */
    @Throws(ApiException::class)
    suspend fun battle(world: String): BattleResponse = api.battle(world)
}
