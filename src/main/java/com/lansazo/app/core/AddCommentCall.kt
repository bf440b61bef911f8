/*
 * Posts a reply text to a post's subposts endpoint as JSON and turns the returned subpost object
 * into an ApiClient.Comment. A reply without a subpost fails with the server's error message or a
 * fallback one.
 */
package com.lansazo.app.core

import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Create a subpost (reply) to [postId].
 */
internal class AddCommentCall(
    private val postId: String,
    private val text: String,
    private val client: ApiClient,
) {
    suspend operator fun invoke(): Result<ApiClient.Comment> = run {
        val body = JSONObject()
            .put("text", text)
            .toString()
            .toRequestBody(client.jsonType)
        client.call("POST", "/api/posts/$postId/subposts", body) { res ->
            val json = JSONObject(res.body?.string() ?: "{}")
            // A missing body parses as an empty object, so it ends here with the fallback message.
            val sub = json.optJSONObject("subpost")
                ?: throw ApiException(json.optString("error", "No se pudo comentar"))
            ApiClient.Comment(
                id = sub.optString("_id"),
                text = sub.optString("content", text),
                handle = sub.optString("handle"),
                displayName = sub.optString("displayName"),
                avatar = sub.optString("avatar"),
                theme = sub.optString("theme"),
            )
        }
    }
}
