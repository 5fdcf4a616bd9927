/*
 * The permission lists the screens request, and live checks of permissions and device settings.
 * Every check takes a Context and asks ContextCompat or a system service at call time; nothing is
 * cached, so a result reflects the state at that moment. When a system service is missing, the
 * check reports false. Notification and activity-recognition checks pass automatically on API
 * levels where those permissions do not exist.
 */
package ai.dalvetor.runwars.ui.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

/**
 * The runtime permissions the screens ask for, and the checks of permission and device state they
 * show. A permission that the running API level does not have counts as granted.
 */
object Permissions {

    /**
     * Fine and coarse are requested together. The user may grant only coarse, which hasAnyLocation
     * accepts.
     */
    val locationPermissions: Array<String> = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /** Asked only from API 33, where the permission exists. */
    val notificationPermissions: Array<String> = arrayOf(Manifest.permission.POST_NOTIFICATIONS)

    /** Asked only from API 29, where the permission exists. */
    val activityPermissions: Array<String> = arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)

    /**
     * This is the one place that compares the permission result with PERMISSION_GRANTED.
     */
    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun hasFineLocation(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    fun hasAnyLocation(context: Context): Boolean =
        hasFineLocation(context) || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Below API 33 (TIRAMISU), this returns true without asking the permission system.
     */
    fun hasNotifications(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            granted(context, Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Below API 29 (Q), this returns true without asking the permission system.
     */
    fun hasActivityRecognition(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            granted(context, Manifest.permission.ACTIVITY_RECOGNITION)

    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // Without a PowerManager, the app is reported as not exempt from battery optimizations.
        val pm = context.getSystemService(PowerManager::class.java) ?: return false
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * The comparison with true turns a missing service, and so a null result, into false.
     */
    fun isPowerSaveMode(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true

    fun isLocationEnabled(context: Context): Boolean {
        // Without a LocationManager, location is reported as off.
        val lm = context.getSystemService(LocationManager::class.java) ?: return false
        return LocationManagerCompat.isLocationEnabled(lm)
    }

    /**
     * When the global setting is absent, the default of 0 makes this report false.
     */
    fun developerOptionsEnabled(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0
}
