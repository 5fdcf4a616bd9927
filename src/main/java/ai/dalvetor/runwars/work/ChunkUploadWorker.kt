/*
 * Uploads pending activity data in the background through a WorkManager job that runs only while
 * connected. enqueue registers one unique job, and doWork calls the repository's flushAll, turning
 * its outcome into success, retry or final failure.
 */
package ai.dalvetor.runwars.work

import ai.dalvetor.runwars.data.repo.ActivityRepository
import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Flushes all pending uploads whenever the network is available; retries with
 * exponential backoff and gives up after MAX_ATTEMPTS retries.
 */
class ChunkUploadWorker(
    context: Context,
    params: WorkerParameters,
    private val activities: ActivityRepository,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A thrown exception counts as a failed flush, so it is retried rather than crashing the
        // worker.
        val ok = try {
            activities.flushAll()
        } catch (e: Exception) {
            Log.w(TAG, "flush failed: ${e.message}")
            false
        }
        return when {
            ok -> Result.success()
            // WorkManager counts runs from 0, so failure is returned once the 31st run also fails.
            runAttemptCount >= MAX_ATTEMPTS -> Result.failure()
            else -> Result.retry()
        }
    }

    companion object {
        private const val MAX_ATTEMPTS = 30
        private const val TAG = "ChunkUploadWorker"
        private const val UNIQUE_NAME = "chunk-upload"

        fun enqueue(context: Context, replace: Boolean = false) {
            // Retries wait 30 s at first and the delay grows exponentially; the tag lets callers
            // look the job up by the same name.
            val request = OneTimeWorkRequest.Builder(ChunkUploadWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag(UNIQUE_NAME)
                .build()
            // KEEP leaves an already queued or running job alone, while replace = true cancels it
            // and queues this request instead.
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_NAME,
                if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }
}
