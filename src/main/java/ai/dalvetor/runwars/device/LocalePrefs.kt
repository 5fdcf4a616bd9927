package ai.dalvetor.runwars.device

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

/**
 * Локаль, которая применяется приложению.
 *
 *  - [SYSTEM] (default) — следуем языку устройства. `wrap()` ничего не делает.
 *  - "ru"/"en" — форсируем выбранную локаль в `wrap()`.
 */
object LocalePrefs {
    const val SYSTEM = "system"

    private const val PREFS = "runwars_locale"
    private const val KEY = "locale"

    fun get(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, SYSTEM)
            ?: SYSTEM

    fun set(context: Context, value: String) {
        // apply() writes to disk asynchronously, but get() in the same process sees the new value
        // immediately.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, value)
            .apply()
    }

    /**
     * Эффективный язык для бэкенда (ru/en). Форс-локаль — явный ответ; для system/прочих
     * значений берём язык из системной конфигурации: "ru" остаётся "ru", всё остальное — "en".
     */
    fun effectiveLanguage(context: Context): String {
        val tag = get(context)
        // Only "ru" and "en" count as forced; SYSTEM and any other stored value fall through to
        // the device language.
        if (tag == "ru" || tag == "en") return tag

        // Uses the device's top-priority locale, and the JVM default only when the configuration
        // has none. The device's, not the context's: a context made while a language was forced
        // keeps that language until the process restarts.
        val sysLocale = Resources.getSystem().configuration.locales[0]
            ?: Locale.getDefault()
        return if (sysLocale.language == "ru") "ru" else "en"
    }

    /**
     * При forced-локали создаёт context с этой локалью. При system — no-op, ресурсы из
     * устройства.
     */
    fun wrap(base: Context): Context {
        val tag = get(base)
        if (tag == "ru" || tag == "en") {
            // Форсированная локаль становится и JVM default.
            val locale = Locale.forLanguageTag(tag)
            // This changes the default for the whole process, e.g. String.format and date
            // formatting, not only the returned context.
            Locale.setDefault(locale)
            // Копия текущей конфигурации с выбранной локалью.
            val cfg = Configuration(base.resources.configuration)
            cfg.setLocale(locale)
            return base.createConfigurationContext(cfg)
        }
        return base
    }
}
