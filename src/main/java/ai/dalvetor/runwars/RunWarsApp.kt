/*
 * Sets up process-wide services at application start: the map library and notification channels,
 * then the Koin container with a WorkManager factory and the app module. Push setup and the chunk
 * upload scheduling run last, after the container is started.
 */
@file:OptIn(KoinInternalApi::class)

package ai.dalvetor.runwars

import ai.dalvetor.runwars.device.LocalePrefs
import ai.dalvetor.runwars.di.appModule
import ai.dalvetor.runwars.notify.Notifications
import ai.dalvetor.runwars.push.PushManager
import ai.dalvetor.runwars.work.ChunkUploadWorker

import android.app.Application
import android.content.Context

import org.koin.android.ext.android.getKoinScope
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.androidx.workmanager.koin.workManagerFactory
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import org.maplibre.android.MapLibre

class RunWarsApp : Application() {
    // Wrap the Application's own context with the per-app locale too.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocalePrefs.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        MapLibre.getInstance(this)
        Notifications.ensureChannels(this)
        startKoin {
            androidLogger(Level.NONE)
            androidContext(this@RunWarsApp)
            // Registers Koin's worker factory with WorkManager before any work is enqueued below.
            workManagerFactory()
            modules(appModule)
        }
        // PushManager is resolved from the Koin scope, so this call must follow startKoin.
        getKoinScope().get<PushManager>().init()
        ChunkUploadWorker.enqueue(this)
    }
}
