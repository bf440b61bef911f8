/*
 * Stores the signed-in user's token, handle and id in private SharedPreferences. Setters write
 * asynchronously with apply(). Login state and the Cookie value both derive from the token alone.
 */
package com.lansazo.app.core

import android.content.Context
import android.content.SharedPreferences

class SessionStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("lansazo_session", Context.MODE_PRIVATE)

    var token: String
        get() = prefs.getString(KEY_TOKEN, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    var handle: String
        get() = prefs.getString(KEY_HANDLE, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_HANDLE, value).apply()

    var userId: String
        get() = prefs.getString(KEY_USER_ID, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_USER_ID, value).apply()

    /**
     * An empty or missing token counts as logged out, whatever handle or userId hold.
     */
    val isLoggedIn: Boolean get() = token.isNotEmpty()

    /**
     * Removes all three keys in one edit, so token, handle and userId read back as empty strings
     * afterwards.
     */
    fun clear() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_HANDLE)
            .remove(KEY_USER_ID)
            .apply()
    }

    /**
     * Valor para el header `Cookie`: `enlace_session=<token>`,
     * o vacío si no hay token.
     */
    fun cookieHeader(): String =
        if (token.isEmpty()) "" else "$COOKIE_NAME=$token"

    companion object {
        const val COOKIE_NAME = "enlace_session"
        private const val KEY_TOKEN = "token"
        private const val KEY_HANDLE = "handle"
        private const val KEY_USER_ID = "user_id"
    }
}
