/*
 * Creates a share card through the API, then polls it every two seconds until it is ready, has a
 * URL, fails or times out; download fetches raw bytes.
 */
package ai.dalvetor.runwars.data.repo

import ai.dalvetor.runwars.data.api.ApiException
import ai.dalvetor.runwars.data.api.RunWarsApi
import ai.dalvetor.runwars.data.api.ShareCardDto
import ai.dalvetor.runwars.data.api.ShareCardRequest
import kotlinx.coroutines.delay

class ShareRepository(private val api: RunWarsApi) {

    /**
     * Создаёт share-card и поллит, пока она не станет готовой, не упадёт или не истечёт timeoutMs.
     */
    @Throws(ApiException::class)
    suspend fun createAndWait(
        kind: String,
        activityId: String,
        format: String = "story",
        timeoutMs: Long = 90_000,
    ): ShareCardDto {
        var card = api.createShareCard(ShareCardRequest(kind, activityId, format))
        val deadline = System.currentTimeMillis() + timeoutMs
        // Stops once status is ready or a URL exists; after the deadline the last polled card is
        // returned as is, with no exception.
        while (card.status != "ready" && card.url == null && System.currentTimeMillis() < deadline) {
            delay(2000)
            card = api.shareCard(card.cardId)
            // A failed or error status ends polling at once.
            if (card.status == "failed" || card.status == "error") return card
        }
        return card
    }

    @Throws(ApiException::class)
    suspend fun download(url: String): ByteArray = api.getBytes(url)
}
