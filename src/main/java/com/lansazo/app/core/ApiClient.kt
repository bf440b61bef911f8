/*
 * Wraps the backend's JSON endpoints as suspend functions that return Result values. Each public
 * method builds an optional JSON body and passes the method, path, body and a parse lambda to
 * call. call adds the session cookie, runs the request on the shared client through the await
 * bridge, and turns non-2xx statuses (except 401) and exceptions into ApiException failures. Parse
 * lambdas read the body and throw ApiException when "ok" is not true, which call catches.
 * verifyCode and me write the session's user fields, and logout clears them, so later requests
 * carry whatever cookie the session then holds.
 */
package com.lansazo.app.core

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/** Bridges an OkHttp async [Call] into a coroutine, cancelling the request when the coroutine is. */
internal suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    enqueue(object : Callback {
        // If the coroutine was already cancelled, the failure is dropped because the continuation
        // has completed.
        override fun onFailure(call: Call, e: IOException) {
            if (!cont.isCancelled) cont.resumeWithException(e)
        }

        // The onCancellation lambda closes a response that arrives after the coroutine was
        // cancelled, so the connection is released.
        override fun onResponse(call: Call, response: Response) {
            // A response that arrives for a cancelled coroutine is closed, not dropped open.
            cont.resume(response) { response.close() }
        }
    })
    // Cancelling the coroutine cancels the HTTP call, and runCatching keeps any exception from
    // cancel() from escaping the handler.
    cont.invokeOnCancellation { runCatching { cancel() } }
}

/**
 * Cliente HTTP contra el backend. La sesion va en la cookie 'enlace_session',
 * que se reenvia en cada peticion (ver SessionStore).
 */
class ApiClient(private val settings: AppSettings, internal val session: SessionStore) {

    /**
     * Used for every JSON body, including the empty bodies call substitutes for POST and PATCH.
     */
    internal val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * One client is shared by every request from this instance. The ping interval only affects
     * HTTP/2 and web-socket connections made with it.
     */
    val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    /**
     * id comes from the server's "_id" field.
     */
    data class User(val id: String, val handle: String, val displayName: String)
    /**
     * The defaults match the fallbacks the parsers pass to optString and optInt. createdBy is null
     * when the server sends nothing or an empty string.
     */
    data class Channel(
        val code: String,
        val name: String,
        val topic: String = "",
        val communityName: String = "",
        val mode: String = "open",
        val maxSpeakers: Int = 1,
        val participants: Int = 0,
        val createdBy: String? = null,
    )
    data class Participant(val clientId: String, val handle: String, val talking: Boolean)
    /**
     * In the channel built by channel(), participants is the size of this list, not a server
     * count.
     */
    data class ChannelDetail(val channel: Channel, val participants: List<Participant>)

    data class Community(val id: String, val name: String, val slug: String)

    // ========== AUTH ==========

    /** Solicita el codigo de verificacion por correo. */
    suspend fun requestCode(email: String, handle: String? = null, force: Boolean = false): Result<Unit> =
        withContext(Dispatchers.IO) {
            // handle is sent only when it is not blank, and force only when it is true; otherwise
            // the keys are left out rather than sent empty or false.
            val body = JSONObject().apply {
                put("email", email)
                if (!handle.isNullOrBlank()) put("handle", handle)
                if (force) put("force", true)
            }
            // A missing or false "ok" becomes a failure carrying the server's "error" text, or the
            // default text.
            call("POST", "/api/auth/request-code", body.toString().toRequestBody(jsonType)) { resp ->
                val j = JSONObject(resp.body?.string() ?: "{}")
                if (!j.optBoolean("ok")) throw ApiException(j.optString("error", "No se pudo enviar el codigo"))
            }
        }

    /** Verifica el codigo y deja la sesion iniciada (cookie se persiste). */
    suspend fun verifyCode(email: String, code: String): Result<User> = withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("email", email)
                put("code", code)
            }
            call("POST", "/api/auth/verify-code", body.toString().toRequestBody(jsonType)) { resp ->
                val j = JSONObject(resp.body?.string() ?: "{}")
                if (!j.optBoolean("ok")) throw ApiException(j.optString("error", "Código inválido"))
                // The cookie is taken from the Set-Cookie headers. If none matches, the previously
                // stored token is kept.
                val cookie = extractSessionCookie(resp)
                if (cookie.isNotEmpty()) session.token = cookie
                // getJSONObject and getString throw JSONException when "user" or its "_id" is
                // missing, and call turns that into a failure.
                val u = j.getJSONObject("user")
                val user = User(u.getString("_id"), u.optString("handle"), u.optString("displayName"))
                // The session's user fields change only after the code was accepted and the user
                // object was read.
                session.userId = user.id
                session.handle = user.handle
                user
            }
        }

    suspend fun logout(): Result<Unit> = withContext(Dispatchers.IO) {
        // clear runs on the returned Result whatever its outcome, so a failed logout still clears
        // the local session.
        call("POST", "/api/auth/logout", "{}".toRequestBody(jsonType)) { Unit }.also { session.clear() }
    }

    /**
     * call passes a 401 to this parse lambda, so an unauthenticated session yields success(null)
     * rather than a failure. A body without "user" also yields null. In both cases the session is
     * left untouched.
     */
    suspend fun me(): Result<User?> = withContext(Dispatchers.IO) {
        call("GET", "/api/auth/me", null) { resp ->
            if (resp.code == 401) return@call null
            val u = JSONObject(resp.body?.string() ?: "{}").optJSONObject("user") ?: return@call null
            // optString is used here, so a missing "_id" gives an empty id instead of the
            // exception verifyCode would raise.
            val me = User(u.optString("_id"), u.optString("handle"), u.optString("displayName"))
            session.userId = me.id
            session.handle = me.handle
            me
        }
    }

    // ========== CANALES ==========

    suspend fun channels(): Result<List<Channel>> = withContext(Dispatchers.IO) {
        call("GET", "/api/channels", null) { resp ->
            val j = JSONObject(resp.body?.string() ?: "{}")
            // A missing "items" array gives an empty list. Entries that are not objects are
            // skipped, and the filter below drops channels whose code is empty.
            val arr = j.optJSONArray("items") ?: return@call emptyList()
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let {
                    // An empty "createdBy" becomes null through ifEmpty.
                    Channel(
                        code = it.optString("code"),
                        name = it.optString("name"),
                        topic = it.optString("topic"),
                        communityName = it.optString("communityName"),
                        mode = it.optString("mode", "open"),
                        maxSpeakers = it.optInt("maxSpeakers", 1),
                        participants = it.optInt("participants", 0),
                        createdBy = it.optString("createdBy").ifEmpty { null },
                    )
                }
            }.filter { it.code.isNotEmpty() }
        }
    }

    /**
     * code is inserted into the path as given, without encoding.
     */
    suspend fun channel(code: String): Result<ChannelDetail> = withContext(Dispatchers.IO) {
        call("GET", "/api/channels/$code", null) { resp ->
            val j = JSONObject(resp.body?.string() ?: "{}")
            // A body without "channel" is reported as a failure.
            val c = j.optJSONObject("channel") ?: throw ApiException("Canal no encontrado")
            val arr = j.optJSONArray("participants")
            // A missing "participants" array counts as zero entries. For example, three object
            // entries give three participants and a channel participants value of 3.
            val parts = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
                arr?.optJSONObject(i)?.let {
                    Participant(it.optString("clientId"), it.optString("handle"), it.optBoolean("talking"))
                }
            }
            ChannelDetail(
                Channel(
                    code = c.optString("code"),
                    name = c.optString("name"),
                    topic = c.optString("topic"),
                    communityName = c.optString("communityName"),
                    mode = c.optString("mode", "open"),
                    maxSpeakers = c.optInt("maxSpeakers", 1),
                    participants = parts.size,
                    createdBy = c.optString("createdBy").ifEmpty { null },
                ),
                parts,
            )
        }
    }

    /** Fija el modo del canal; devuelve el modo aplicado. */
    suspend fun setMode(code: String, mode: String): Result<String> = withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("mode", mode)
            }
            // Sends a PATCH to the "/mode" subpath. The result is the server's "mode" when
            // present, otherwise the requested mode.
            call("PATCH", "/api/channels/$code/mode", body.toString().toRequestBody(jsonType)) { resp ->
                val j = JSONObject(resp.body?.string() ?: "{}")
                if (!j.optBoolean("ok")) throw ApiException(j.optString("error", "No se pudo cambiar el modo"))
                j.optString("mode", mode)
            }
        }

    /** Elimina el canal. */
    suspend fun deleteChannel(code: String): Result<Unit> = withContext(Dispatchers.IO) {
        // DELETE goes without a body; call passes the null straight to the builder.
        call("DELETE", "/api/channels/$code", null) { resp ->
            val j = JSONObject(resp.body?.string() ?: "{}")
            if (!j.optBoolean("ok")) throw ApiException(j.optString("error", "No se pudo eliminar el canal"))
        }
    }

    // ========== MURO ==========

    data class PostImage(val original: String, val thumbnail: String = "")

    data class Post(
        val id: String, val code: String,
        val content: String = "", val type: String = "text",
        val image: String = "", val images: List<PostImage> = emptyList(), val thumbnail: String = "",
        val handle: String = "", val displayName: String = "", val avatar: String = "",
        val theme: String = "", val communityId: String = "", val communityName: String = "",
        val likes: Int = 0, val repostCount: Int = 0, val replyCount: Int = 0,
        val createdAt: String = "",
        val isSpoiler: Boolean = false, val location: String = "",
        val bookmarked: Boolean = false,
    )

    data class Comment(
        val id: String,
        val text: String,
        val handle: String,
        val displayName: String = "",
        val avatar: String = "",
        val theme: String = "",
        val createdAt: String = "",
    )

    /** Reescribe a https las URLs de storage que llegan por http. */
    private fun secureUrl(url: String): String =
        if (url.startsWith("http://storage."))
            "https://" + url.removePrefix("http://")
        else url

    /**
     * Returns null when "_id" is missing or empty. feed drops such posts, and createPost reports
     * them as an invalid response.
     */
    internal fun parsePost(o: JSONObject): Post? {
        val id = o.optString("_id")
        if (id.isEmpty()) return null
        val imgsArr = o.optJSONArray("images")
        val imgs = (0 until (imgsArr?.length() ?: 0)).mapNotNull { i ->
            imgsArr?.optJSONObject(i)?.let { e ->
                val orig = e.optString("original")
                val thumb = e.optString("thumbnail")
                // An image is dropped only when both URLs are empty. If just one is empty, it is
                // kept as an empty string.
                if (orig.isEmpty() && thumb.isEmpty()) null
                else PostImage(secureUrl(orig), secureUrl(thumb))
            }
        }
        return Post(
            id = id,
            code = o.optString("code"),
            content = o.optString("content"),
            type = o.optString("type", "text"),
            image = secureUrl(o.optString("image")),
            images = imgs,
            thumbnail = secureUrl(o.optString("thumbnail")),
            handle = o.optString("handle"),
            displayName = o.optString("displayName"),
            avatar = o.optString("avatar"),
            theme = o.optString("theme"),
            communityId = o.optString("communityId"),
            communityName = o.optString("communityName"),
            likes = o.optInt("likes"),
            repostCount = o.optInt("repostCount"),
            replyCount = o.optInt("replyCount"),
            createdAt = o.optString("createdAt"),
            isSpoiler = o.optBoolean("isSpoiler"),
            location = o.optString("location"),
            bookmarked = o.optBoolean("bookmarked"),
        )
    }

    suspend fun myCommunities(): Result<List<Community>> = withContext(Dispatchers.IO) {
        call("GET", "/api/communities/mine", null) { resp ->
            val j = JSONObject(resp.body?.string() ?: "{}")
            // Entries are not filtered, so a community without "_id" is kept with an empty id.
            val arr = j.optJSONArray("items") ?: return@call emptyList()
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let {
                    Community(it.optString("_id"), it.optString("name"), it.optString("slug"))
                }
            }
        }
    }

    /** Crea un canal en una comunidad. */
    suspend fun createChannel(name: String, topic: String, communityId: String): Result<Channel> =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("name", name); put("topic", topic); put("communityId", communityId)
            }
            call("POST", "/api/channels", body.toString().toRequestBody(jsonType)) { resp ->
                val j = JSONObject(resp.body?.string() ?: "{}")
                if (!j.optBoolean("ok")) throw ApiException(j.optString("error", "No se pudo crear"))
                val c = j.getJSONObject("channel")
                // Positional arguments fill code, name, topic and communityName only. mode,
                // maxSpeakers, participants and createdBy keep their defaults ("open", 1, 0, null)
                // whatever the response holds.
                Channel(c.optString("code"), c.optString("name"), c.optString("topic"),
                    c.optString("communityName"))
            }
        }

    suspend fun feed(limit: Int = 30): Result<List<Post>> = withContext(Dispatchers.IO) {
        // limit goes into the query string unchecked, so zero or negative values reach the server
        // as they are.
        call("GET", "/api/feed?limit=$limit", null) { resp ->
            val arr = JSONObject(resp.body?.string() ?: "{}").optJSONArray("items")
                ?: return@call emptyList()
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o -> parsePost(o) } }
        }
    }

    /** Crea un post y lo devuelve ya parseado. */
    suspend fun createPost(
        content: String, communityId: String, images: List<String> = emptyList(),
    ): Result<Post> = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("content", content)
            put("communityId", communityId)
            // "images" is left out entirely when the list is empty.
            if (images.isNotEmpty()) put("images", org.json.JSONArray(images))
        }
        call("POST", "/api/posts", body.toString().toRequestBody(jsonType)) { resp ->
            val j = JSONObject(resp.body?.string() ?: "{}")
            if (!j.optBoolean("ok")) throw ApiException(j.optString("error", "No se pudo publicar"))
            // A post without "_id" makes parsePost return null, which becomes the "Respuesta
            // inválida" failure.
            parsePost(j.getJSONObject("post")) ?: throw ApiException("Respuesta inválida")
        }
    }

    suspend fun react(postId: String, type: String = "like"): Result<Unit> =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply { put("type", type) }
            call("POST", "/api/posts/$postId/react", body.toString().toRequestBody(jsonType)) { resp ->
                val j = JSONObject(resp.body?.string() ?: "{}")
                if (!j.optBoolean("ok")) throw ApiException(j.optString("error", "No se pudo reaccionar"))
            }
        }

    /** POST para guardar, DELETE para quitar. */
    suspend fun bookmark(postId: String, action: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Any other action throws ApiException out of this function instead of returning a
            // failure, because the throw happens before call's try block.
            val (method, path) = when (action) {
                "add" -> "POST" to "/api/posts/$postId/bookmark"
                "remove" -> "DELETE" to "/api/posts/$postId/bookmark"
                else -> throw ApiException("Accion invalida")
            }
            // add sends an empty JSON object; remove sends a DELETE with no body.
            val body = if (method == "POST") "{}".toRequestBody(jsonType) else null
            call(method, path, body) { resp ->
                val j = JSONObject(resp.body?.string() ?: "{}")
                if (!j.optBoolean("ok")) throw ApiException(j.optString("error", "No se pudo actualizar"))
            }
        }

    /** IDs de posts guardados. */
    suspend fun bookmarkedPostIds(): Result<Set<String>> = withContext(Dispatchers.IO) {
        // Each item holds its post under "post". Items without a post id are skipped, and
        // converting to a set removes duplicate ids.
        call("GET", "/api/bookmarks", null) { resp ->
            val arr = JSONObject(resp.body?.string() ?: "{}").optJSONArray("items")
                ?: return@call emptySet()
            (0 until arr.length()).mapNotNull { i ->
                val id = arr.optJSONObject(i)?.optJSONObject("post")?.optString("_id")
                if (id.isNullOrEmpty()) null else id
            }.toSet()
        }
    }

    /**
     * map is used rather than mapNotNull, so a non-object entry still produces a Comment with
     * every field empty, and the list length always equals the array length.
     */
    suspend fun comments(postId: String): Result<List<Comment>> = withContext(Dispatchers.IO) {
        call("GET", "/api/posts/$postId/subposts", null) { resp ->
            val arr = JSONObject(resp.body?.string() ?: "{}").optJSONArray("items")
                ?: return@call emptyList()
            (0 until arr.length()).map { i ->
                val o = arr.optJSONObject(i)
                Comment(
                    id = o?.optString("_id") ?: "",
                    text = o?.optString("content") ?: "",
                    handle = o?.optString("handle") ?: "",
                    displayName = o?.optString("displayName") ?: "",
                    avatar = o?.optString("avatar") ?: "",
                    theme = o?.optString("theme") ?: "",
                    createdAt = o?.optString("createdAt") ?: "",
                )
            }
        }
    }

    suspend fun addComment(postId: String, text: String): Result<Comment> =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply { put("content", text) }
            call("POST", "/api/posts/$postId/subposts", body.toString().toRequestBody(jsonType)) { resp ->
                val j = JSONObject(resp.body?.string() ?: "{}")
                if (!j.optBoolean("ok")) throw ApiException(j.optString("error", "No se pudo comentar"))
                // getJSONObject throws when "subpost" is missing, and call reports that as a
                // failure.
                j.getJSONObject("subpost").let { o -> Comment(
                    id = o.optString("_id"),
                    text = o.optString("content"),
                    handle = o.optString("handle"),
                    displayName = o.optString("displayName"),
                    avatar = o.optString("avatar"),
                    theme = o.optString("theme"),
                    createdAt = o.optString("createdAt"),
                ) }
            }
        }

    /** Ejecuta la peticion con la cookie de sesion; los errores HTTP (salvo 401) van como ApiException. */
    internal suspend fun <T> call(
        method: String, path: String, body: RequestBody?, parse: (Response) -> T,
    ): Result<T> = withContext(Dispatchers.IO) {
        try {
            // baseUrl is kept without a trailing slash by AppSettings, so a path such as
            // "/api/feed?limit=30" is appended directly.
            val builder = Request.Builder().url(settings.baseUrl + path)
            // OkHttp needs a body for POST and PATCH, so a null body becomes an empty JSON-typed
            // one. An unknown method throws ApiException, which is caught below and returned as a
            // failure.
            when (method) {
                "GET" -> builder.get()
                "POST" -> builder.post(body ?: "".toRequestBody(jsonType))
                "PATCH" -> builder.patch(body ?: "".toRequestBody(jsonType))
                "DELETE" -> builder.delete(body)
                else -> throw ApiException("Metodo no soportado: $method")
            }
            // The Cookie header is added only when the session has one.
            val cookie = session.cookieHeader()
            if (cookie.isNotEmpty()) builder.header("Cookie", cookie)
            builder.header("Accept", "application/json")
            val resp = http.newCall(builder.build()).await()
            // use closes the response after parse returns, so parse must read the body inside the
            // lambda.
            resp.use {
                // A 401 goes to parse so each caller decides its meaning. Parsers that check "ok"
                // turn a 401 body without ok:true into their own failure.
                if (!it.isSuccessful && it.code != 401) {
                    // The message is the body's "error" text or, failing that, "Error" plus the
                    // status. For example, a 500 with a non-JSON body gives "Error 500" with
                    // status 500.
                    val msg = runCatching { JSONObject(it.body?.string() ?: "{}").optString("error") }
                        .getOrNull().orEmpty().ifEmpty { "Error ${it.code}" }
                    Result.failure(ApiException(msg, it.code))
                } else Result.success(parse(it))
            }
        } catch (e: ApiException) {
            // ApiExceptions thrown by parse or by the method check are returned as they are,
            // keeping their status.
            Result.failure(e)
        } catch (e: IOException) {
            // Network, timeout and body-read errors all map to one message with status 0, and the
            // original exception is not kept.
            Result.failure(ApiException("No hay conexion con el servidor"))
        } catch (e: Exception) {
            // Other exceptions, such as JSONException from the get calls, become failures carrying
            // their own message.
            Result.failure(ApiException(e.message ?: "Error inesperado"))
        }
    }

    /** Extrae SOLO el valor de la cookie enlace_session de los Set-Cookie de una respuesta. */
    internal fun extractSessionCookie(resp: Response): String {
        // For each Set-Cookie header, only the part before the first ';' is examined. For example,
        // "<name>=abc; Path=/" returns "abc" when the trimmed name equals
        // SessionStore.COOKIE_NAME. The first match wins.
        for (h in resp.headers.values("Set-Cookie")) {
            val nv = h.substringBefore(';')
            val eq = nv.indexOf('=')
            if (eq != -1 && nv.substring(0, eq).trim() == SessionStore.COOKIE_NAME) {
                return nv.substring(eq + 1).trim()
            }
        }
        // An empty result means no session cookie was set. verifyCode then keeps the old token,
        // while verifyCodeRequest fails.
        return ""
    }
}
