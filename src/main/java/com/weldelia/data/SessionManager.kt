/*
 * Persists two boolean flags in a preferences DataStore named session and exposes each as a Flow
 * that emits again whenever the stored preferences change. Callers collect the flows and change
 * the flags through the suspend setters.
 */
package com.weldelia.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val Context.dataStore by preferencesDataStore(name = "session")

class SessionManager(private val context: Context) {
    companion object {
        private val IS_LOGGED_IN = booleanPreferencesKey("is_logged_in")
        private val ALERT_ENABLED = booleanPreferencesKey("alert_enabled")
    }

    private val dataStore = context.dataStore

    val isLoggedIn: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[IS_LOGGED_IN] ?: false
    }

    // An unset key reads as true, so alerts count as enabled until setAlertEnabled(false) has been
    // stored.
    val isAlertEnabled: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[ALERT_ENABLED] ?: true
    }

    suspend fun setLoggedIn(isLoggedIn: Boolean) {
        dataStore.edit { prefs ->
            prefs[IS_LOGGED_IN] = isLoggedIn
        }
    }

    suspend fun setAlertEnabled(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[ALERT_ENABLED] = enabled
        }
    }

    // Only the login flag is reset, so the alert choice survives a logout.
    suspend fun clearSession() {
        dataStore.edit { prefs ->
            prefs[IS_LOGGED_IN] = false
        }
    }
}
