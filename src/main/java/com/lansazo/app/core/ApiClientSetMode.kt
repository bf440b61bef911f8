/*
 * Sends a PATCH with {"mode": mode} to the channel's own path through ApiClient.call. A missing or
 * false "ok" becomes a failure; otherwise it returns the server's "mode", or the requested mode
 * when the server omits it.
 */
package com.lansazo.app.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private suspend fun ApiClient.setModeRequest(
    mode: String,
    code: String,
): Result<String> = withContext(Dispatchers.IO) {
    val body = JSONObject().put("mode", mode).toString().toRequestBody(jsonType)
    call(
        method = "PATCH",
        path = "/api/channels/$code",
        body = body,
    ) { resp ->
        val j = JSONObject(resp.body?.string() ?: "{}")
        if (!j.optBoolean("ok")) throw ApiException(j.optString("error", "No se pudo cambiar el modo"))
        j.optString("mode", mode)
    }
}
