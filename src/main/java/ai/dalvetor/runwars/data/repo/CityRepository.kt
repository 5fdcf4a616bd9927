package ai.dalvetor.runwars.data.repo

import ai.dalvetor.runwars.data.api.ApiJson
import ai.dalvetor.runwars.data.api.CityDto
import ai.dalvetor.runwars.data.api.RunWarsApi
import ai.dalvetor.runwars.domain.model.GameRules
import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Кэш активного города. URL тайлов и стиля приходят с сервера; при их отсутствии — дефолтные.
 * Правила тоже серверные: кэшируем последний ответ и применяем к GameRules.
 */
class CityRepository(private val api: RunWarsApi, private val context: Context, val citySlug: String = DEFAULT_CITY) {
    private val json: Json = ApiJson.json
    private val _city = MutableStateFlow<CityDto?>(null); val city: StateFlow<CityDto?> = _city
    private val _rules = MutableStateFlow(GameRules()); val rules: StateFlow<GameRules> = _rules

    private val cityFile get() = File(context.filesDir, "city_$citySlug.json")      // per-city кеш
    private val rulesFile get() = File(context.filesDir, "rules.json")
    private val styleFile get() = File(context.filesDir, "style_$citySlug.json")    // per-city

    /** Сначала кеш; сеть — если кеш устарел/отсутствует или force. */
    suspend fun load(force: Boolean = false): CityDto? = withContext(Dispatchers.IO) {
        // The disk cache is read only while nothing is in memory, so a city already loaded is
        // never overwritten by an older file. Rules embedded in the cached city are applied here.
        if (_city.value == null && cityFile.exists()) runCatching { json.decodeFromString(CityDto.serializer(), cityFile.readText()) }
            .onSuccess { dto -> _city.value = dto; dto.rules?.let(::applyRules) }
            .onFailure { Log.w(TAG, "city cache unreadable", it) }
        // rules.json is shared by all cities. It is read only while the rules still equal the
        // defaults, so rules from the cached city take precedence.
        if (_rules.value == GameRules() && rulesFile.exists()) // пока правила дефолтные — берём их с диска
            runCatching { json.parseToJsonElement(rulesFile.readText()) as JsonObject }.onSuccess(::applyRules)
        // Freshness goes by the file's modification time. The TTL is 6 × 3,600,000 = 21,600,000
        // ms, or 6 hours.
        val fresh = cityFile.exists() && (System.currentTimeMillis() - cityFile.lastModified()) <= CITY_TTL_MS
        if (!force && fresh && _city.value != null) return@withContext _city.value
        // A network failure is only logged. The caller gets the cached city, or null if there is
        // none.
        runCatching { refresh() }.onFailure { Log.w(TAG, "city refresh failed: ${it.message}") }
        _city.value
    }

    suspend fun refresh(): CityDto = withContext(Dispatchers.IO) {
        val dto = api.city(citySlug)
        _city.value = dto
        runCatching { cityFile.writeText(json.encodeToString(CityDto.serializer(), dto)) }  // per-city
        dto.rules?.let(::applyRules)
        // This runs after dto.rules is applied, so rules from the separate request override the
        // ones embedded in the city.
        runCatching { refreshRules() }      // правила — отдельным запросом; сбой не мешает вернуть город
        dto
    }

    suspend fun refreshRules(): GameRules = withContext(Dispatchers.IO) {
        val rulesJson = api.rules()
        runCatching { rulesFile.writeText(json.encodeToString(JsonObject.serializer(), rulesJson)) }
        applyRules(rulesJson); _rules.value
    }

    private fun applyRules(rulesJson: JsonObject) {
        val flat = HashMap<String, Any>(); flatten("", rulesJson, flat)
        _rules.value = GameRules.fromValues(flat, GameRules())
    }

    /**
     * Nested keys are joined with dots, so {"zone":{"radius":50}} becomes "zone.radius" → 50.0.
     * Arrays are skipped.
     */
    private fun flatten(prefix: String, el: JsonElement, out: MutableMap<String, Any>) {
        when (el) {
            is JsonObject -> el.forEach { (k, v) -> flatten(if (prefix.isEmpty()) k else "$prefix.$k", v, out) }
            is JsonPrimitive -> out[prefix] = (el.doubleOrNull ?: el.booleanOrNull ?: el.content)
            else -> Unit
        }
    }

    /** URL PMTiles (из city.tiles; иначе дефолт). */
    fun pmtilesUrl(): String = _city.value?.tiles?.pmtilesUrl ?: DEFAULT_PMTILES
    fun styleUrl(): String = _city.value?.tiles?.styleUrl ?: DEFAULT_STYLE

    /** Стиль серверный: кэш с TTL, фолбэк на кеш при сбое. */
    suspend fun styleJson(): String? = withContext(Dispatchers.IO) {
        val fresh = styleFile.exists() && (System.currentTimeMillis() - styleFile.lastModified()) < STYLE_TTL_MS
        if (fresh) return@withContext styleFile.readText()
        val remote = runCatching { api.getText(styleUrl()) }.getOrNull()
        // Only a body starting with "{" is cached, written aside and renamed so that a reader at the
        // same moment never sees a half-written file. Otherwise the stale file is returned regardless
        // of age, or null if there is none.
        if (remote != null && remote.trimStart().startsWith("{")) { runCatching { File("$styleFile.tmp").apply { writeText(remote) }.renameTo(styleFile) }; remote }
        else if (styleFile.exists()) styleFile.readText() else null
    }

    companion object {
        private const val TAG = "CityRepository"
        private const val CITY_TTL_MS = 6 * 3_600_000L
        private const val STYLE_TTL_MS = 24 * 3_600_000L
        const val DEFAULT_CITY = "ryazan"                 // стартовый slug
        const val DEFAULT_PMTILES = "https://tiles.example/ryazan.pmtiles"
        const val DEFAULT_STYLE = "https://tiles.example/style.json"
    }
}
