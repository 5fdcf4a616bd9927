// Stand-in for the RuStore universal push SDK, which no registry here serves. It holds only what the app
// calls. A push service is a server that cannot be had: this client delivers no token and no message by
// itself; `deliverToken` and `deliverMessage` let a test or the local start play the push service.
package ru.rustore.sdk.universalpush

import android.content.Context
import ru.rustore.sdk.universalpush.domain.model.UniversalRemoteMessage

object RuStoreUniversalPushClient {
    /** The provider's name, as the app reports it with the token. */
    const val PROVIDER = "rustore"

    private var projectId: String? = null
    private val tokens = mutableMapOf<String, String>()
    private var onNewToken: ((provider: String, token: String) -> Unit)? = null
    private var onMessage: ((UniversalRemoteMessage) -> Unit)? = null

    fun init(context: Context, projectId: String) {
        this.projectId = projectId
    }

    fun setOnNewTokenListener(listener: (provider: String, token: String) -> Unit) {
        onNewToken = listener
    }

    fun setOnMessageListener(listener: (UniversalRemoteMessage) -> Unit) {
        onMessage = listener
    }

    /** The current tokens by provider; empty until the push service delivers one. */
    fun getTokens(): Map<String, String> {
        checkNotNull(projectId) { "init first" }
        return tokens.toMap()
    }

    fun deliverToken(token: String) {
        tokens[PROVIDER] = token
        onNewToken?.invoke(PROVIDER, token)
    }

    fun deliverMessage(message: UniversalRemoteMessage) {
        onMessage?.invoke(message)
    }
}
