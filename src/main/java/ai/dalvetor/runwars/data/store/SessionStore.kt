package ai.dalvetor.runwars.data.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The file name locates persisted data; renaming it loses existing sessions.
 */
private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "runwars_session")
