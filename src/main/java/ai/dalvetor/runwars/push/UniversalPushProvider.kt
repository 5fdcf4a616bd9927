package ai.dalvetor.runwars.push

import android.app.Application

import ru.rustore.sdk.universalpush.RuStoreUniversalPushClient
import ru.rustore.sdk.universalpush.domain.model.UniversalRemoteMessage

/** RuStore universal push: tokens and messages of the project [projectId] go to the two callbacks. */
class UniversalPushProvider(
    private val app: Application,
    private val projectId: String,
    private val onNewToken: (provider: String, token: String) -> Unit,
    private val onMessage: (UniversalRemoteMessage) -> Unit,
) : PushProvider {
    override val name: String = RuStoreUniversalPushClient.PROVIDER

    override fun init() {
        RuStoreUniversalPushClient.init(app, projectId)
        RuStoreUniversalPushClient.setOnNewTokenListener(onNewToken)
        RuStoreUniversalPushClient.setOnMessageListener(onMessage)
    }

    override suspend fun fetchToken(): Pair<String, String>? =
        RuStoreUniversalPushClient.getTokens()[name]?.let { name to it }
}
