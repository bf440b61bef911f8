/*
 * Exercises the feed screen's view model against a live backend seeded in setUp. Bob posts in c1
 * with one served image, logs out, and then ana posts text in c2, so every test starts signed in
 * as ana with exactly two posts. Each test builds a model through loaded(), drives one action
 * (publish, like, bookmark, comments or logout) and then polls until the visible state changes.
 * parsingRules skips the model: it calls the api's parsing directly and points baseUrl at a
 * MockWebServer holding one canned body.
 */
package com.lansazo.app.ui

import com.lansazo.app.App
import com.lansazo.app.BackendRule
import com.lansazo.app.appOn
import com.lansazo.app.await
import com.lansazo.app.login
import com.lansazo.app.waitUntil
import java.net.URL
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J4-J10 through FeedViewModel -> ApiClient -> stand-in, and the post parsing rules. */
@RunWith(RobolectricTestRunner::class)
class FeedTest {
    @get:Rule val files = BackendRule()
    private lateinit var app: App
    /**
     * These four bytes are served as bob's image, and feed() checks them again after fetching the
     * thumbnail URL.
     */
    private val photo = byteArrayOf(1, 2, 3, 4)
    private lateinit var photoUrl: String

    @Before fun twoUsersPost() {
        app = appOn(files.backend)
        photoUrl = files.serve("foto.png", photo)
        app.login(files.backend, "bob@example.org", "bob")
        // getOrThrow makes setup fail at once if the backend rejects a post. Bob's post is the
        // only one carrying images.
        await { app.api.createPost("Hola desde bob", "c1", listOf(photoUrl)) }.getOrThrow()
        // Bob logs out before ana logs in, so every later call in the tests runs as ana.
        await { app.api.logout() }
        app.login(files.backend, "ana@example.org", "ana")
        await { app.api.createPost("Hola desde ana", "c2") }.getOrThrow()
    }

    /**
     * refresh returns before the posts arrive, so callers must wait for loading to clear before
     * reading posts.
     */
    private fun loaded() = FeedViewModel(app).apply {
        refresh()
        waitUntil { !loading }
    }

    @Test fun feed() {
        val vm = loaded()
        // Newest first: ana posted last, so she is at index 0 and bob is at index 1.
        assertEquals(listOf("Hola desde ana", "Hola desde bob"), vm.posts.map { it.content })
        val bob = vm.posts[1]
        assertEquals(listOf("bob", "General"), listOf(bob.handle, bob.communityName))
        // The thumbnail URL points back at the served file, so reading it yields the same four
        // bytes.
        assertArrayEquals(photo, URL(bob.images.first().thumbnail).readBytes())
        // With the server gone, the next refresh fails to connect, and the model shows that as the
        // no-connection message.
        files.backend.shutdown()
        vm.refresh()
        waitUntil { !vm.loading }
        assertEquals("No hay conexion con el servidor", vm.error)
    }

    @Test fun publish() {
        val vm = loaded()
        vm.loadCommunities()
        waitUntil { vm.communities.isNotEmpty() }
        var done = false
        // Index 2 needs at least three communities. The wait needs both the callback and the
        // reload after it to finish.
        vm.publish("Nuevo", vm.communities[2].id, listOf(photoUrl)) { done = true }
        waitUntil { done && !vm.loading }
        // The new post goes to the front, and its image field holds the first image URL.
        assertEquals(listOf("Nuevo", photoUrl), vm.posts[0].let { listOf(it.content, it.image) })
        // The unknown community id is rejected, and the callback, which would reset done, must not
        // run on failure. That is what assertTrue(done) proves.
        vm.publish("Otro", "nope", emptyList()) { done = false }
        waitUntil { !vm.publishing }
        assertEquals("Comunidad desconocida", vm.publishError)
        assertTrue(done)
    }

    @Test fun like() {
        val vm = loaded()
        vm.toggleLike(vm.posts[1])
        waitUntil { vm.posts[1].likes == 1 }
    }

    @Test fun saveAndUnsave() {
        val vm = loaded()
        vm.toggleBookmark(vm.posts[1])
        waitUntil { vm.posts[1].bookmarked }
        vm.toggleBookmark(vm.posts[1])
        waitUntil { !vm.posts[1].bookmarked }
    }

    @Test fun comments() {
        val vm = loaded()
        val id = vm.posts[1].id
        vm.openComments(id)
        waitUntil { !vm.commentsLoading }
        // Text made only of whitespace must not start a send: commentsLoading is still false right
        // after the call.
        vm.commentText = "   "
        vm.sendComment()
        assertFalse(vm.commentsLoading)
        vm.commentText = "Buen post"
        vm.sendComment()
        waitUntil { !vm.commentsLoading }
        assertEquals(listOf("ana" to "Buen post"), vm.comments.map { it.handle to it.text })
        assertEquals("", vm.commentText)
        vm.closeComments()
        assertNull(vm.commentsFor)
        vm.refresh()
        // replyCount comes from a fresh refresh, which shows that the server counted the comment.
        waitUntil { !vm.loading && vm.posts[1].replyCount == 1 }
    }

    @Test fun myPosts() {
        // Only ana's own post is kept, although the feed holds bob's as well.
        assertEquals(listOf("Hola desde ana"), loaded().myPosts().map { it.content })
    }

    @Test fun logout() {
        var out = false
        loaded().logout { out = true }
        waitUntil { out }
        assertFalse(app.session.isLoggedIn)
        // After logout, me() gives null instead of failing.
        assertNull(await { app.api.me() }.getOrThrow())
    }

    @Test fun parsingRules() {
        val post = app.api.parsePost(JSONObject("""{"_id":"p","image":"http://storage.x/a.png","images":[
            {"original":"","thumbnail":""},{"original":"http://storage.x/o.png"},{"thumbnail":"http://other/t.png"}]}"""))!!
        assertEquals("https://storage.x/a.png", post.image)
        assertEquals(listOf("https://storage.x/o.png" to "", "" to "http://other/t.png"),
            post.images.map { it.original to it.thumbnail })
        // An object without _id does not parse into a post.
        assertNull(app.api.parsePost(JSONObject("{}")))
        val server = MockWebServer().apply {
            // A duplicate id, a post without _id and an item without post collapse to the single
            // id "a".
            enqueue(MockResponse().setBody("""{"items":[{"post":{"_id":"a"}},{"post":{"_id":"a"}},{"post":{}},{}]}"""))
        }
        // Only one response is enqueued, so only one call may reach this server.
        app.settings.baseUrl = server.url("/").toString()
        assertEquals(setOf("a"), await { app.api.bookmarkedPostIds() }.getOrThrow())
        server.shutdown()
    }
}
