/*
 * Finds the device maker from the build properties and opens the system screens that let the app
 * keep running in the background. Every open goes through start, which adds the new-task flag and
 * turns any launch failure into false, so callers get a Boolean instead of an exception. The
 * battery and autostart helpers try several intents in order and stop at the first one that opens.
 */
package ai.dalvetor.runwars.ui.onboarding

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * The device maker, and the system screens that keep the app alive in the background: app
 * details, battery optimisation and the maker's own autostart manager.
 */
object OemIntents {

    enum class Oem { XIAOMI, HUAWEI, SAMSUNG, OTHER }

    fun detect(): Oem {
        // Manufacturer and brand are joined and lowercased, so a match in either field counts; the
        // checks run in order and the first group whose name occurs in the string wins.
        val maker = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
        return when {
            listOf("xiaomi", "redmi", "poco").any { it in maker } -> Oem.XIAOMI
            listOf("huawei", "honor").any { it in maker } -> Oem.HUAWEI
            "samsung" in maker -> Oem.SAMSUNG
            else -> Oem.OTHER
        }
    }

    /** The app's page in the system settings. */
    fun openAppSettings(ctx: Context): Boolean =
        start(ctx, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(ctx)))

    /** The request to leave the app out of battery optimisation, else the optimisation list. */
    fun openBatterySettings(ctx: Context): Boolean =
        start(ctx, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(ctx))) ||
            start(ctx, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))

    /** The maker's autostart screen (every known one when the maker is unknown); false when none opens. */
    fun openAutostart(ctx: Context): Boolean {
        // An unrecognised maker tries every known component in turn, so a device that has one of
        // these screens under another brand still reaches it.
        val screens = when (detect()) {
            Oem.XIAOMI -> XIAOMI
            Oem.HUAWEI -> HUAWEI
            Oem.SAMSUNG -> SAMSUNG
            Oem.OTHER -> XIAOMI + HUAWEI + SAMSUNG
        }
        // any stops at the first component that starts; a component missing on the device makes
        // start return false, and the next one is tried.
        return screens.any { (pkg, cls) -> start(ctx, Intent().setComponent(ComponentName(pkg, cls))) }
    }

    private fun packageUri(ctx: Context) = Uri.fromParts("package", ctx.packageName, null)

    /** Starts [intent]; false when no activity takes it or the system refuses it. */
    private fun start(ctx: Context, intent: Intent): Boolean = try {
        // FLAG_ACTIVITY_NEW_TASK is needed when ctx is not an Activity, such as the application
        // context; without it startActivity throws.
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        false
    }

    /**
     * Pairs of package and activity class name, destructured as (pkg, cls) in openAutostart; their
     * order within a list is the order they are tried.
     */
    private val XIAOMI = listOf(
        "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
    )
    private val HUAWEI = listOf(
        "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
    )
    private val SAMSUNG = listOf(
        "com.samsung.android.lool" to "com.samsung.android.sm.ui.battery.BatteryActivity",
    )
}
