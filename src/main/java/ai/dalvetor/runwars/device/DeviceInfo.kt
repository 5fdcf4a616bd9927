package ai.dalvetor.runwars.device

import ai.dalvetor.runwars.BuildConfig
import ai.dalvetor.runwars.data.DeviceInfoProvider
import ai.dalvetor.runwars.data.store.SessionStore
import android.content.Context
import android.os.Build

/**
 * Реализация [DeviceInfoProvider] для Android: модель/ОС из Build, версия приложения фиксирована,
 * device_id — serverDeviceId текущей сессии, иначе локальный id из [SessionStore.localDeviceId].
 */
class DeviceInfo(
    private val context: Context,
    private val session: SessionStore,
) : DeviceInfoProvider {

    /**
     * Taken from the build's BuildConfig rather than read from the installed package.
     */
    override val appVersion: String = BuildConfig.VERSION_NAME

    /**
     * Blank parts are dropped so no stray space appears; e.g. a blank MODEL leaves only the
     * manufacturer.
     */
    override val model: String =
        listOf(Build.MANUFACTURER, Build.MODEL).filter { it.isNotBlank() }.joinToString(" ")

    override val osVersion: String = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    /**
     * The server-assigned id takes priority once the session has one; until then the locally
     * stored id is sent.
     */
    override suspend fun deviceId(): String =
        session.current().serverDeviceId ?: session.localDeviceId()

    /**
     * Язык, выбранный в Settings (ru/en); при system — язык устройства
     * (см. [LocalePrefs.effectiveLanguage]).
     */
    override fun acceptLanguage(): String =
        LocalePrefs.effectiveLanguage(context)
}
