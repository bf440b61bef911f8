/*
 * Posts a post id and a bookmark action to the bookmarks endpoint and yields Unit unless the reply
 * carries an error.
 */
package com.lansazo.app.core

import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Send a bookmark [action] for a post.
 */
internal class BookmarkCall(
    private val postId: String,
    private val action: String,
    private val client: ApiClient,
) {
    suspend operator fun invoke(): Result<Unit> = run {
        val body = JSONObject()
            .put("linkId", postId)
            .put("action", action)
            .toString()
            .toRequestBody(client.jsonType)
        client.call("POST", "/api/bookmarks", body) { res ->
            val json = JSONObject(res.body?.string() ?: "{}")
            // An empty or missing body has no error field, so it counts as success.
            if (json.optString("error").isNotEmpty()) {
                throw ApiException(json.optString("error"))
            }
            Unit
        }
    }
}
