// STAND-IN: a small working replacement for the app's backend (AppSettings.baseUrl), which can't be
// had here. It keeps users, sessions, communities, posts, bookmarks, comments and channels in
// memory, answers the routes that ApiClient and RealtimeClient call, relays the /ws socket, and
// serves files (update manifest, remote config, APK, hotfix, images) from a folder. The login code
// it issues is printed to its output: that stands for the mail.
package stubs

import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StandInBackend(private val files: File) {
    private class User(val id: String, val email: String, val handle: String)
    private class Community(val id: String, val name: String, val slug: String)
    private class Post(
        val id: String, val code: String, val author: User, val community: Community,
        val content: String, val images: List<String>, val createdAt: String,
    ) {
        val likedBy = mutableSetOf<String>()
        val replies = mutableListOf<JSONObject>()
    }
    private class Channel(
        val code: String, val name: String, val topic: String, val community: Community, val createdBy: User,
    ) {
        var mode = "open"
    }
    private class Socket(val ws: WebSocket, val user: User) {
        val clientId = UUID.randomUUID().toString()
        var channel: String? = null
    }

    private val server = MockWebServer()
    private val random = SecureRandom()
    private val communities = listOf(
        Community("c1", "General", "general"),
        Community("c2", "Barrio", "barrio"),
        Community("c3", "Deportes", "deportes"),
    )
    private val users = mutableMapOf<String, User>() // by email
    private val pendingHandles = mutableMapOf<String, String>() // email -> handle asked for
    private val codes = mutableMapOf<String, Pair<String, Long>>() // email -> code, expiry
    private val sessions = mutableMapOf<String, User>() // token -> user
    private val posts = mutableListOf<Post>() // oldest first
    private val bookmarks = mutableMapOf<String, MutableList<String>>() // user id -> post ids
    private val channels = mutableListOf<Channel>()
    private val sockets = mutableListOf<Socket>()
    private var counter = 0

    fun start(port: Int = 0): StandInBackend = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StandInBackend) {
                route(request)
            }
        }
        server.start(port)
    }

    /** Base URL to give AppSettings.baseUrl, e.g. http://127.0.0.1:8080. */
    val url: String get() = server.url("/").toString().trimEnd('/')

    /** The code last issued to [email] (what the mail would carry). */
    @Synchronized fun codeFor(email: String): String? = codes[email.lowercase()]?.first

    /** Closes every open socket from the server side. */
    @Synchronized fun closeSockets() {
        sockets.toList().forEach { it.ws.close(1001, "Servidor cerrando") }
    }

    fun shutdown() = server.shutdown()

    private fun json(status: Int, body: JSONObject, vararg headers: Pair<String, String>) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
            .setBody(body.toString()).apply { headers.forEach { addHeader(it.first, it.second) } }

    private fun ok(vararg fields: Pair<String, Any>) =
        json(200, JSONObject().put("ok", true).apply { fields.forEach { put(it.first, it.second) } })

    private fun fail(status: Int, error: String) = json(status, JSONObject().put("ok", false).put("error", error))

    private fun route(req: RecordedRequest): MockResponse {
        val url = req.requestUrl ?: return fail(400, "Peticion invalida")
        val path = url.encodedPath
        val method = req.method ?: "GET"
        val body = req.body.readUtf8().let { if (it.isBlank()) JSONObject() else runCatching { JSONObject(it) }.getOrElse { JSONObject() } }
        if (!path.startsWith("/api/") && path != "/ws") return file(path)
        when ("$method $path") {
            "POST /api/auth/request-code" -> return requestCode(body)
            "POST /api/auth/verify-code" -> return verifyCode(body)
            "POST /api/auth/logout" -> {
                token(req)?.let { sessions.remove(it) }
                return ok()
            }
        }
        val user = token(req)?.let { sessions[it] } ?: return json(401, JSONObject().put("error", "No autenticado"))
        if (path == "/ws") return socket(user)
        val parts = path.removePrefix("/api/").split('/')
        return when {
            path == "/api/auth/me" -> json(200, JSONObject().put("user", userJson(user)))
            path == "/api/communities/mine" ->
                json(200, JSONObject().put("items", JSONArray(communities.map { communityJson(it) })))
            path == "/api/feed" -> {
                val limit = url.queryParameter("limit")?.toIntOrNull() ?: 30
                json(200, JSONObject().put("items", JSONArray(posts.reversed().take(limit).map { postJson(it) })))
            }
            path == "/api/posts" && method == "POST" -> createPost(user, body)
            path == "/api/bookmarks" -> {
                val saved = bookmarks[user.id].orEmpty().mapNotNull { id -> posts.find { it.id == id } }
                json(200, JSONObject().put("items", JSONArray(saved.map { JSONObject().put("post", postJson(it)) })))
            }
            parts[0] == "posts" && parts.size == 3 -> {
                val post = posts.find { it.id == parts[1] } ?: return fail(404, "Post no encontrado")
                postAction(user, post, method, parts[2], body)
            }
            parts[0] == "channels" -> channelAction(user, method, parts.drop(1), body)
            else -> fail(404, "Ruta desconocida")
        }
    }

    private fun token(req: RecordedRequest): String? =
        req.getHeader("Cookie")?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("enlace_session=") }?.substringAfter('=')

    private fun requestCode(body: JSONObject): MockResponse {
        val email = body.optString("email").trim().lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) return fail(400, "Correo no valido")
        body.optString("handle").trim().takeIf { it.isNotEmpty() }?.let { pendingHandles[email] = it }
        val code = String.format("%06d", random.nextInt(1_000_000))
        codes[email] = code to System.currentTimeMillis() + CODE_TTL_MS
        println("[stand-in] codigo para $email: $code")
        return ok()
    }

    private fun verifyCode(body: JSONObject): MockResponse {
        val email = body.optString("email").trim().lowercase()
        val issued = codes[email]
        if (issued == null || issued.first != body.optString("code") || issued.second < System.currentTimeMillis()) {
            return fail(400, "Codigo incorrecto o expirado")
        }
        codes.remove(email)
        val user = users.getOrPut(email) {
            val handle = pendingHandles[email] ?: email.substringBefore('@')
            User("u${++counter}", email, handle)
        }
        val token = UUID.randomUUID().toString()
        sessions[token] = user
        return json(
            200, JSONObject().put("ok", true).put("user", userJson(user)),
            "Set-Cookie" to "enlace_session=$token; Path=/; HttpOnly",
        )
    }

    private fun createPost(user: User, body: JSONObject): MockResponse {
        val community = communities.find { it.id == body.optString("communityId") }
            ?: return fail(400, "Comunidad desconocida")
        val arr = body.optJSONArray("images")
        val images = (0 until (arr?.length() ?: 0)).map { arr!!.optString(it) }.filter { it.isNotBlank() }
        val content = body.optString("content").trim()
        if (content.isEmpty() && images.isEmpty()) return fail(400, "El post esta vacio")
        val n = ++counter
        val post = Post("p$n", "P$n", user, community, content, images, Instant.now().toString())
        posts.add(post)
        return ok("post" to postJson(post))
    }

    private fun postAction(user: User, post: Post, method: String, action: String, body: JSONObject): MockResponse {
        val saved = bookmarks.getOrPut(user.id) { mutableListOf() }
        return when ("$method $action") {
            "POST react" -> {
                if (!post.likedBy.remove(user.id)) post.likedBy.add(user.id)
                ok("likes" to post.likedBy.size)
            }
            "POST bookmark" -> {
                if (post.id !in saved) saved.add(post.id)
                ok()
            }
            "DELETE bookmark" -> {
                saved.remove(post.id)
                ok()
            }
            "GET subposts" -> json(200, JSONObject().put("items", JSONArray(post.replies)))
            "POST subposts" -> {
                val content = body.optString("content").trim()
                if (content.isEmpty()) return fail(400, "El comentario esta vacio")
                val reply = JSONObject().put("_id", "s${++counter}").put("content", content)
                    .put("handle", user.handle).put("displayName", user.handle).put("avatar", "")
                    .put("theme", theme(user)).put("createdAt", Instant.now().toString())
                post.replies.add(reply)
                ok("subpost" to reply)
            }
            else -> fail(404, "Ruta desconocida")
        }
    }

    private fun channelAction(user: User, method: String, rest: List<String>, body: JSONObject): MockResponse {
        if (rest.isEmpty()) {
            if (method == "GET") return json(200, JSONObject().put("items", JSONArray(channels.map { channelJson(it) })))
            val community = communities.find { it.id == body.optString("communityId") }
                ?: return fail(400, "Comunidad desconocida")
            val name = body.optString("name").trim()
            if (name.isEmpty()) return fail(400, "El canal necesita un nombre")
            val channel = Channel("ch${++counter}", name, body.optString("topic"), community, user)
            channels.add(channel)
            return ok("channel" to channelJson(channel))
        }
        val channel = channels.find { it.code == rest[0] } ?: return fail(404, "Canal no encontrado")
        return when {
            rest.size == 1 && method == "GET" -> {
                val parts = sockets.filter { it.channel == channel.code }.map {
                    JSONObject().put("clientId", it.clientId).put("handle", it.user.handle).put("talking", false)
                }
                json(200, JSONObject().put("channel", channelJson(channel)).put("participants", JSONArray(parts)))
            }
            rest.size == 1 && method == "DELETE" -> {
                if (channel.createdBy != user) return fail(403, "Solo quien creo el canal puede eliminarlo")
                channels.remove(channel)
                ok()
            }
            rest.size == 2 && rest[1] == "mode" && method == "PATCH" -> {
                val mode = body.optString("mode").trim()
                if (mode.isEmpty()) return fail(400, "Modo invalido")
                channel.mode = mode
                ok("mode" to mode)
            }
            else -> fail(404, "Ruta desconocida")
        }
    }

    private fun socket(user: User): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        private var me: Socket? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@StandInBackend) { me = Socket(webSocket, user).also { sockets.add(it) } }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
            val others = synchronized(this@StandInBackend) {
                if (msg.optString("type") == "join") me?.channel = msg.optString("code").ifEmpty { null }
                sockets.filter { it !== me }
            }
            others.forEach { it.ws.send(text) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun gone() {
            synchronized(this@StandInBackend) { sockets.remove(me) }
        }
    })

    private fun file(path: String): MockResponse {
        val f = File(files, path.removePrefix("/")).canonicalFile
        if (!f.isFile || !f.path.startsWith(files.canonicalPath)) return fail(404, "No encontrado")
        val type = when (f.extension) {
            "json" -> "application/json"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(f.readBytes()))
    }

    private fun theme(user: User) = THEMES[Math.floorMod(user.id.hashCode(), THEMES.size)]

    private fun userJson(u: User) = JSONObject().put("_id", u.id).put("handle", u.handle).put("displayName", u.handle)

    private fun communityJson(c: Community) = JSONObject().put("_id", c.id).put("name", c.name).put("slug", c.slug)

    private fun postJson(p: Post) = JSONObject()
        .put("_id", p.id).put("code", p.code).put("content", p.content)
        .put("type", if (p.images.isEmpty()) "text" else "image")
        .put("images", JSONArray(p.images.map { JSONObject().put("original", it).put("thumbnail", it) }))
        .put("image", p.images.firstOrNull() ?: "").put("thumbnail", p.images.firstOrNull() ?: "")
        .put("handle", p.author.handle).put("displayName", p.author.handle).put("avatar", "")
        .put("theme", theme(p.author)).put("communityId", p.community.id).put("communityName", p.community.name)
        .put("likes", p.likedBy.size).put("repostCount", 0).put("replyCount", p.replies.size)
        .put("createdAt", p.createdAt).put("isSpoiler", false).put("location", "")

    private fun channelJson(c: Channel) = JSONObject()
        .put("code", c.code).put("name", c.name).put("topic", c.topic)
        .put("communityId", c.community.id).put("communityName", c.community.name)
        .put("mode", c.mode).put("maxSpeakers", 1)
        .put("participants", sockets.count { it.channel == c.code }).put("createdBy", c.createdBy.id)

    companion object {
        private const val CODE_TTL_MS = 10 * 60 * 1000L
        private val THEMES = listOf("#3F51B5", "#00897B", "#E64A19", "#8E24AA", "#546E7A")
    }
}

/** Starts the stand-in alone: arguments PORT (default 8080) and FILES_DIR (default the current one). */
fun main(args: Array<String>) {
    val backend = StandInBackend(File(args.getOrElse(1) { "." })).start(args.getOrNull(0)?.toInt() ?: 8080)
    println("[stand-in] backend en ${backend.url}")
    Thread.currentThread().join()
}
