/*
 * Checks that string ids resolve to the expected English text under the default configuration and
 * to Russian under the ru qualifier. A plain Application is configured, so the app's own startup
 * does not run.
 */
package ai.dalvetor.runwars

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The compiled resource table answers the committed R ids, in English and in Russian. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {

    @Test
    fun stringsResolveByLocale() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        assertEquals("RunWars", context.getString(R.string.app_name))
        assertEquals("Back", context.getString(R.string.common_back))
    }

    /**
     * The ru qualifier switches the resource configuration for this test only.
     */
    @Test
    @Config(qualifiers = "ru")
    fun russianStrings() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        assertEquals("Назад", context.getString(R.string.common_back))
    }
}
