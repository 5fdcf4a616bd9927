package ai.dalvetor.runwars.push

/**
 * Инкапсулирует конкретный push-провайдер. Приложение работает только
 * с этим интерфейсом, чтобы UI и трекинг не зависели от провайдера.
 *
 * Token flow:
 *  - [init] — поднимает SDK провайдера.
 *  - [fetchToken] — явное получение токена.
 *  - Регистрация токена на бэкенде — в [ai.dalvetor.runwars.data.repo.ProfileRepository].
 */
interface PushProvider {
    /** Имя провайдера. */
    val name: String

    /** Инициализация SDK провайдера. */
    fun init()

    /**
     * Запросить текущий токен у провайдера и вернуть пару (provider, token).
     * Возвращает null, если токен недоступен.
     */
    suspend fun fetchToken(): Pair<String, String>?
}
