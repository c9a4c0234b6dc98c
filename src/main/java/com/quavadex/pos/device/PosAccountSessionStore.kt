/*
 * Keeps the signed-in username and token pair in a private SharedPreferences file, and its getters
 * treat missing or blank values as null.
 */
package com.quavadex.pos.device

import android.content.Context

class PosAccountSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("pos-account-session", Context.MODE_PRIVATE)

    fun accessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun refreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun username(): String? = prefs.getString(KEY_USERNAME, null)?.takeIf { it.isNotBlank() }

    fun save(
        username: String,
        accessToken: String,
        refreshToken: String,
    ) {
        // apply writes asynchronously; the username is trimmed but the tokens are stored as given.
        prefs.edit()
            .putString(KEY_USERNAME, username.trim())
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .apply()
    }

    fun clear() {
        // Removes every key in this preferences file, so all three getters return null afterwards.
        prefs.edit().clear().apply()
    }

    companion object {
        private const val KEY_USERNAME = "username"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
    }
}
