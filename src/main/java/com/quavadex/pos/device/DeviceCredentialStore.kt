/*
 * Persists the device credential in private shared preferences as plain text and migrates an older
 * AES-GCM entry on first read. read prefers the plain entry. If only the legacy ciphertext exists,
 * read decrypts it with an Android Keystore key, rewrites it as plain text and removes the
 * ciphertext.
 */
package com.quavadex.pos.device

import android.content.Context
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class DeviceCredentialStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun read(): String? {
        preferences.getString(KEY_CREDENTIAL, null)?.let { return it }
        val ciphertext = preferences.getString(KEY_LEGACY_CIPHERTEXT, null) ?: return null
        // A decryption failure returns null and leaves the ciphertext for a later attempt, and
        // apply writes asynchronously.
        return runCatching { decryptLegacy(ciphertext) }.getOrNull()?.also { credential ->
            preferences.edit().putString(KEY_CREDENTIAL, credential).remove(KEY_LEGACY_CIPHERTEXT).apply()
        }
    }

    fun save(credential: String) {
        val normalized = credential.trim()
        // The value is trimmed before storing, and blank input throws IllegalArgumentException.
        require(normalized.isNotBlank()) { "device credential is required" }
        preferences.edit().putString(KEY_CREDENTIAL, normalized).apply()
    }

    fun clear() {
        // Both keys are removed so that read cannot bring back the legacy entry.
        preferences.edit().remove(KEY_CREDENTIAL).remove(KEY_LEGACY_CIPHERTEXT).apply()
    }

    private companion object {
        const val PREFERENCES = "device_identity"
        const val KEY_CREDENTIAL = "credential"
        const val KEY_LEGACY_CIPHERTEXT = "credential_ciphertext"
        const val KEY_ALIAS = "zhou_xiansheng_pos_device_credential"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
    }

    private fun decryptLegacy(ciphertext: String): String {
        val bytes = Base64.decode(ciphertext, Base64.NO_WRAP)
        // The layout is a 12-byte IV followed by ciphertext with a 16-byte GCM tag, so 40 decoded
        // bytes hold a 12-byte credential.
        require(bytes.size > IV_BYTES) { "device credential is corrupt" }
        val key = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            .getKey(KEY_ALIAS, null) as? SecretKey
            ?: throw IllegalStateException("legacy keystore key unavailable")
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes.copyOfRange(0, IV_BYTES)))
        }
        return String(cipher.doFinal(bytes.copyOfRange(IV_BYTES, bytes.size)), Charsets.UTF_8)
    }

}
