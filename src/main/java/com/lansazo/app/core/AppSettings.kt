/*
 * Keeps settings in a private SharedPreferences file, reading it on every property access with
 * defaults for unset keys. Setters trim their values and normalize the base URL, and apply()
 * writes them asynchronously. iceServers combines two fixed STUN entries with the stored TURN
 * settings.
 */
package com.lansazo.app.core

import android.content.Context
import android.content.SharedPreferences

/** Persists user-configurable settings (API base URL, WebRTC TURN configuration and app manifest URL). */
class AppSettings(context: Context) {

    private val prefs = context.getSharedPreferences("lansazo_settings", Context.MODE_PRIVATE)

    /**
     * The stored value is returned as is, so it is normalized only when written through this
     * setter; an unset key gives DEFAULT_BASE_URL.
     */
    var baseUrl: String
        get() = prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        set(value) = prefs.edit().putString(KEY_BASE_URL, normalizeBaseUrl(value)).apply()

    // WebRTC relay (TURN) server address.
    var turnUrl: String
        get() = prefs.getString(KEY_TURN_URL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TURN_URL, value.trim()).apply()

    var turnUsername: String
        get() = prefs.getString(KEY_TURN_USER, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TURN_USER, value.trim()).apply()

    var turnCredential: String
        get() = prefs.getString(KEY_TURN_PASS, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TURN_PASS, value.trim()).apply()

    // URL of the app manifest.
    var appManifestUrl: String
        get() = prefs.getString(KEY_MANIFEST_URL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_MANIFEST_URL, value.trim()).apply()

    /** ICE servers: Google STUN plus the configured TURN relay, if any. */
    fun iceServers(): List<IceServerConfig> {
        // The two STUN entries always come first. TURN is appended only when its URL is non-empty,
        // even if the username and credential are empty.
        val servers = mutableListOf(
            IceServerConfig("stun:stun.l.google.com:19302"),
            IceServerConfig("stun:stun1.l.google.com:19302"),
        )
        val relay = turnUrl
        if (relay.isNotEmpty()) servers.add(IceServerConfig(relay, turnUsername, turnCredential))
        return servers
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://app-server.example"
        const val DOWNLOAD_BASE_URL = "https://downloads.example/apps"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_TURN_URL = "turn_url"
        private const val KEY_TURN_USER = "turn_user"
        private const val KEY_TURN_PASS = "turn_pass"
        private const val KEY_MANIFEST_URL = "manifest_url"

        fun normalizeBaseUrl(raw: String): String {
            var url = raw.trim()
            if (url.isEmpty()) return DEFAULT_BASE_URL
            if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://$url"
            return url.trimEnd('/')
        }
    }
}
