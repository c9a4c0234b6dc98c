/*
 * Keeps the scale serial port path in private SharedPreferences and trims it on both save and
 * read.
 */
package com.quavadex.pos.device

import android.content.Context

class ScalePortStore(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * A missing value or one of only whitespace reads as null.
     */
    fun read(): String? = preferences.getString(KEY_SCALE_PORT, null)?.trim()?.takeIf { it.isNotBlank() }

    fun save(port: String) {
        val normalized = port.trim()
        // Only paths starting with /dev/ are accepted; any other path throws
        // IllegalArgumentException with the raw input as its message.
        require(normalized.startsWith("/dev/")) { port }
        preferences.edit().putString(KEY_SCALE_PORT, normalized).apply()
    }

    private companion object {
        const val PREFERENCES = "scale_port"
        const val KEY_SCALE_PORT = "hprt_scale_port"
    }
}
