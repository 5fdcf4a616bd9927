package ai.dalvetor.runwars.push

/**
 * Заглушка PushProvider, когда push не сконфигурирован на сборке.
 * Позволяет приложению работать без push: init — no-op, токена нет.
 */
class NoOpPushProvider : PushProvider {
    override val name: String = "none"
    override fun init() { /* push не сконфигурирован — no-op */ }
    /**
     * Always null, so PushManager never stores a token from this provider.
     */
    override suspend fun fetchToken(): Pair<String, String>? = null
}
