/*
 * Posts email and code to the verify endpoint and fails unless "ok" is true and a session cookie
 * comes back. It reads the handle from the top-level body, leaves userId untouched, and returns a
 * User with an empty id and display name.
 */
package com.lansazo.app.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private suspend fun ApiClient.verifyCodeRequest(
    email: String,
    code: String,
): Result<ApiClient.User> = withContext(Dispatchers.IO) {
    val body = JSONObject()
    .put("email", email)
    .put("code", code)
    .toString()
    .toRequestBody(jsonType)
    call(
        method = "POST",
        path = "/api/auth/verify-code",
        body = body,
    ) { resp ->
        val j = JSONObject(resp.body?.string() ?: "{}")
        if (!j.optBoolean("ok")) {
            throw ApiException(j.optString("error", "Codigo incorrecto o expirado"))
        }
        val token = extractSessionCookie(resp)
        if (token.isEmpty()) throw ApiException("El servidor no devolvio la sesion")
        // The token is written only after both checks pass, so a rejected or cookieless response
        // leaves the session unchanged.
        session.token = token
        session.handle = j.optString("handle", "")
        ApiClient.User("", session.handle, "")
    }
}
