package ai.dalvetor.runwars.push

import ai.dalvetor.runwars.BuildConfig
import ai.dalvetor.runwars.data.db.InboxEntity
import ai.dalvetor.runwars.data.repo.ProfileRepository
import ai.dalvetor.runwars.data.store.SessionStore
import ai.dalvetor.runwars.notify.Notifications

import android.app.Application

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import ru.rustore.sdk.universalpush.domain.model.UniversalRemoteMessage

/**
 * Связка push-провайдера и бэкенда: сохраняет и регистрирует токен,
 * показывает входящие сообщения в уведомлениях (через [Notifications.showEvent])
 * и пишет их в локальный инбокс.
 *
 * Если project id для push пуст, используется [NoOpPushProvider].
 */
class PushManager(
    private val app: Application,
    private val session: SessionStore,
    private val profile: ProfileRepository,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later callbacks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Активный push-провайдер для текущей сборки (RuStore, либо no-op без push). */
    val provider: PushProvider =
        if (BuildConfig.RUSTORE_PROJECT_ID.isBlank()) {
            NoOpPushProvider()
        } else {
            UniversalPushProvider(
                app,
                BuildConfig.RUSTORE_PROJECT_ID,
                ::onNewToken,
                ::onMessage,
            )
        }

    /** Инициализация SDK + регистрация уже имеющегося токена на бэке. */
    fun init() {
        provider.init()
        scope.launch { refreshAndRegister() }
    }

    suspend fun refreshAndRegister(): Boolean {
        // With no token, the stored one stays and registration still runs.
        provider.fetchToken()?.let { (name, token) ->
            session.setPushToken(name, token)
        }
        return profile.registerPushTokenIfNeeded()
    }

    /** Коллбэк провайдера при (пере)выдаче токена. */
    private fun onNewToken(providerName: String, token: String) {
        scope.launch {
            session.setPushToken(providerName, token)
            profile.registerPushTokenIfNeeded()
        }
    }

    /** Коллбэк провайдера на входящее push-сообщение: уведомление + запись в инбокс. */
    private fun onMessage(message: UniversalRemoteMessage) {
        val data = message.data
        // Data payload fields win over notification fields.
        val title = data["title"] ?: message.notification?.title
        val body = data["body"] ?: message.notification?.body
        val deeplink = data["deeplink"] ?: message.notification?.clickAction
        val kind = data["kind"] ?: "push"
        // If posting isn't allowed, nothing is shown, but the inbox entry is still saved.
        Notifications.showEvent(app, title, body, deeplink)
        // Сохраняем сообщение в локальный инбокс.
        scope.launch {
            // A storage failure is swallowed so it can't reach the scope.
            runCatching {
                profile.addLocalInbox(
                    InboxEntity(
                        id = message.messageId ?: UUID.randomUUID().toString(),
                        kind = kind,
                        title = title,
                        body = body,
                        deeplink = deeplink,
                        payloadJson = null,
                        createdAt = System.currentTimeMillis(),
                        local = true,
                    ),
                )
            }
        }
    }
}
