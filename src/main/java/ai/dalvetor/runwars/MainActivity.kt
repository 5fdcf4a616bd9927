package ai.dalvetor.runwars

import ai.dalvetor.runwars.device.LocalePrefs
import ai.dalvetor.runwars.ui.AppRoot
import ai.dalvetor.runwars.ui.theme.RunWarsTheme

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    /**
     * Holds the link still waiting to be handled; null means none. A StateFlow skips a value equal
     * to the current one, so the same link arriving again is only delivered once it has been
     * cleared to null.
     */
    private val deepLinks = MutableStateFlow<Uri?>(null)

    // Wrap the Activity's context with the per-app locale.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocalePrefs.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Dark styles on transparent bars give light system icons drawn over the app's content.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )

        // Publish the launching intent's link synchronously, on a fresh start only: a recreated
        // activity (rotation, a language change) keeps the same intent, whose link was handled.
        if (savedInstanceState == null) deepLinks.value = intent?.data

        setContent {
            RunWarsTheme {
                // Remembered so the callback stays stable across recompositions.
                val onHandled = remember(this@MainActivity) { { deepLinks.value = null } }
                AppRoot(deepLinks = deepLinks, onDeepLinkConsumed = onHandled)
            }
        }
    }

    // A new intent for the running activity arrives here instead of onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of intent, such as in onCreate after recreation, see this intent instead of
        // the launching one.
        setIntent(intent)
        // An intent without data clears any pending link.
        deepLinks.value = intent.data
    }
}
