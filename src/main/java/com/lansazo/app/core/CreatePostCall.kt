/*
 * Publishes a post to a community, typed image when any images are given and text otherwise, and
 * parses the reply with client.parsePost.
 */
package com.lansazo.app.core

import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Create a new post in [communityId].
 */
internal class CreatePostCall(
    private val communityId: String,
    private val content: String,
    private val images: List<String>,
    private val client: ApiClient,
) {
    suspend operator fun invoke(): Result<ApiClient.Post> = run {
        val body = JSONObject()
            .put("type", if (images.isEmpty()) "text" else "image")
            .put("content", content)
            .put("communityId", communityId)
            .apply {
                // The images array is left out entirely for text posts.
                if (images.isNotEmpty()) put("images", JSONArray(images))
            }
            .toString()
            .toRequestBody(client.jsonType)
        client.call("POST", "/api/posts", body) { res ->
            val json = JSONObject(res.body?.string() ?: "{}")
            // A reply without an _id is treated as a failure before parsePost runs.
            if (json.optString("_id").isEmpty()) {
                throw ApiException(json.optString("error", "No se pudo publicar"))
            }
            // A null from parsePost is also a failure.
            client.parsePost(json) ?: throw ApiException("Respuesta invalida")
        }
    }
}
