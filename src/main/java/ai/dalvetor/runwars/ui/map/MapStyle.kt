/*
 * Provides the active city's style JSON by awaiting the city repository's load and then reading
 * the style it holds.
 */
package ai.dalvetor.runwars.ui.map

import ai.dalvetor.runwars.data.repo.CityRepository
import android.content.Context

/** The map style JSON of the active city. */
object MapStyle {
    /**
     * The city is loaded first, since its tiles block names the style. Null when no style can be had,
     * online or cached: the map then stays empty and says it is offline.
     */
    suspend fun load(context: Context, cities: CityRepository): String? {
        cities.load()
        return cities.styleJson()
    }
}
