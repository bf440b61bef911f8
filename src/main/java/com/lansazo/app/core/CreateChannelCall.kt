/*
 * Creates a channel by posting its name, topic and community id, then maps the returned channel
 * object to ApiClient.Channel. The reply must carry ok set to true and a channel object; otherwise
 * the call fails with the server's error or a fixed message.
 */
package com.lansazo.app.core

import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Create a channel in a community.
 */
internal class CreateChannelCall(
    private val name: String,
    private val topic: String,
    private val communityId: String,
    private val client: ApiClient,
) {
    suspend operator fun invoke(): Result<ApiClient.Channel> = run {
        val body = JSONObject()
            .put("name", name)
            .put("topic", topic)
            .put("communityId", communityId)
            .toString()
            .toRequestBody(client.jsonType)
        client.call("POST", "/api/channels", body) { res ->
            val json = JSONObject(res.body?.string() ?: "{}")
            // optBoolean yields false when ok is missing or not a boolean, so a missing or empty
            // body fails here, before the channel lookup.
            if (!json.optBoolean("ok")) {
                throw ApiException(json.optString("error", "No se pudo crear el canal"))
            }
            // Even with ok set to true, a reply that lacks a channel object still fails, with a
            // generic message.
            val channel = json.optJSONObject("channel")
                ?: throw ApiException("Respuesta invalida")
            // "participants" is always 0 for a new channel. "mode" defaults to "open", "maxSpeakers" to
            // 1, and an empty "createdBy" becomes null.
            ApiClient.Channel(
                code = channel.optString("code"),
                name = channel.optString("name"),
                topic = channel.optString("topic"),
                communityName = channel.optString("communityName"),
                mode = channel.optString("mode", "open"),
                maxSpeakers = channel.optInt("maxSpeakers", 1),
                participants = 0,
                createdBy = channel.optString("createdBy").takeIf { it.isNotEmpty() },
            )
        }
    }
}
