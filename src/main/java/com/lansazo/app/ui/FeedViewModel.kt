/*
 * Holds the Compose-observable state for a feed screen and changes it through app.api calls
 * launched in viewModelScope. refresh reloads the feed and marks bookmarked posts, and publishing,
 * liking and bookmarking each call refresh after success instead of editing the list locally. The
 * comments sheet is tracked by commentsFor, and a load is ignored once the sheet points elsewhere.
 * The busy flags loading, publishing and commentsLoading make repeated calls return early while
 * one is running.
 */
package com.lansazo.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansazo.app.App
import com.lansazo.app.core.ApiClient.Comment
import com.lansazo.app.core.ApiClient.Community
import com.lansazo.app.core.ApiClient.Post
import kotlinx.coroutines.launch

class FeedViewModel(private val app: App) : ViewModel() {
    var posts by mutableStateOf<List<Post>>(emptyList()); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null)
    /**
     * Read once from app.session at construction and never reassigned here, so myPosts compares
     * against that value.
     */
    var handle by mutableStateOf<String?>(app.session.handle); private set
    var communities by mutableStateOf<List<Community>>(emptyList()); private set
    var publishing by mutableStateOf(false); private set
    var publishError by mutableStateOf<String?>(null); private set
    var commentsFor by mutableStateOf<String?>(null); private set
    var comments by mutableStateOf<List<Comment>>(emptyList()); private set
    var commentsLoading by mutableStateOf(false); private set
    /** Borrador de texto del sheet de comentarios (se limpia al enviar). */
    var commentText by mutableStateOf("")
    var commentError by mutableStateOf<String?>(null); private set

    fun refresh() {
        if (loading) return
        loading = true; error = null
        viewModelScope.launch {
            // The feed is capped at the remote config's maxFeed, and bookmark ids are fetched only
            // after the feed succeeds; if that second call fails, every post shows as not
            // bookmarked.
            app.api.feed(app.remoteConfig.current().maxFeed).onSuccess { feed ->
                val saved = app.api.bookmarkedPostIds().getOrDefault(emptySet())
                posts = feed.map { it.copy(bookmarked = it.id in saved) }
            }.onFailure { error = it.message }
            loading = false
        }
    }

    // --- Publicar ---
    fun loadCommunities() {
        // A failed or empty result leaves the list empty, so the next call fetches again.
        if (communities.isNotEmpty()) return
        viewModelScope.launch { app.api.myCommunities().onSuccess { communities = it } }
    }

    fun publish(content: String, communityId: String, images: List<String>, onDone: () -> Unit) {
        if (publishing) return
        publishing = true; publishError = null
        viewModelScope.launch {
            // On success, onDone runs before refresh, and publishing is cleared in both branches.
            app.api.createPost(content = content, communityId = communityId, images = images)
                .onSuccess { publishing = false; onDone(); refresh() }
                .onFailure { publishing = false; publishError = it.message }
        }
    }

    // --- Acciones por post ---
    fun toggleLike(post: Post) {
        viewModelScope.launch {
            // The whole feed is reloaded rather than updated locally, and that reload is skipped
            // if a refresh is already running.
            app.api.react(post.id).onSuccess { refresh() }.onFailure { error = it.message }
        }
    }

    /** Guarda o quita el post de los marcadores. */
    fun toggleBookmark(post: Post) {
        viewModelScope.launch {
            // Chosen from the post's current flag: a post with bookmarked = true sends "remove".
            val action = if (post.bookmarked) "remove" else "add"
            app.api.bookmark(post.id, action).onSuccess { refresh() }.onFailure { error = it.message }
        }
    }

    // --- Comentarios ---
    fun openComments(postId: String) {
        // The previous post's list and error are cleared at once, so the sheet never shows them
        // for the new post.
        commentsFor = postId; comments = emptyList(); commentError = null; commentsLoading = true
        viewModelScope.launch {
            val result = app.api.comments(postId)
            // A load for a sheet that has since been closed or opened on another post is dropped.
            if (commentsFor != postId) return@launch
            result.onSuccess { comments = it }.onFailure { commentError = it.message }
            commentsLoading = false
        }
    }
    fun closeComments() { commentsFor = null; comments = emptyList(); commentText = "" }

    fun sendComment() {
        val id = commentsFor ?: return
        val text = commentText.trim()
        // Whitespace-only drafts are not sent, and commentsLoading also acts as the guard, so
        // sending is blocked while the list is loading.
        if (text.isEmpty() || commentsLoading) return
        commentsLoading = true; commentError = null
        viewModelScope.launch {
            app.api.addComment(id, text)
                .onSuccess {
                    commentText = ""
                    // If reloading fails after a successful send, the current list is kept rather
                    // than cleared; a list for a sheet since closed or opened on another post is dropped.
                    val reloaded = app.api.comments(id)
                    if (commentsFor == id) comments = reloaded.getOrDefault(comments)
                }
                .onFailure { commentError = it.message }
            commentsLoading = false
        }
    }

    /**
     * Posts with an empty handle are excluded, so they cannot match an empty session handle.
     */
    fun myPosts(): List<Post> = posts.filter { it.handle.isNotEmpty() && it.handle == handle }

    fun logout(onDone: () -> Unit) {
        // onDone runs once the logout call returns, whatever its result, since that result is not
        // checked.
        viewModelScope.launch { app.api.logout(); onDone() }
    }
}
