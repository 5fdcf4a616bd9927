// Stand-in for the RuStore universal push SDK's message type: only the fields the app reads.
package ru.rustore.sdk.universalpush.domain.model

data class UniversalRemoteMessage(
    val messageId: String?,
    val data: Map<String, String>,
    val notification: UniversalNotification?,
)

data class UniversalNotification(
    val title: String?,
    val body: String?,
    val clickAction: String?,
)
