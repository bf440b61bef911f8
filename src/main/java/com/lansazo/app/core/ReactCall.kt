/*
 * Posts a reaction type to a post's react endpoint and yields Unit only when the reply has ok set
 * to true.
 */
package com.lansazo.app.core

import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * React to [postId] with [type].
 */
internal class ReactCall(
    private val postId: String,
    private val type: String,
    private val client: ApiClient,
) {
    suspend operator fun invoke(): Result<Unit> = run {
        val body = JSONObject()
            .put("type", type)
            .toString()
            .toRequestBody(client.jsonType)
        client.call("POST", "/api/posts/$postId/react", body) { res ->
            val json = JSONObject(res.body?.string() ?: "{}")
            // A missing body or a missing ok field counts as failure, using the server's error or
            // a fallback message.
            if (!json.optBoolean("ok")) throw ApiException(json.optString("error", "No se pudo reacting"))
            Unit
        }
    }
}
