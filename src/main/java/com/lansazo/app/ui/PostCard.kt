/*
 * Renders one feed post as a card with an author header, the post text, at most one network image
 * and a row of like, comment and save buttons. PostCard only reads fields of ApiClient.Post and
 * passes the three click lambdas straight to the buttons. The caller must therefore supply an
 * updated post for counts or icons to change. Avatar tints its circle from the post's theme
 * string, and RemoteImage downloads and decodes the image off the main thread, restarting whenever
 * the URL changes.
 */
package com.lansazo.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lansazo.app.core.ApiClient
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Card showing a post's author, text, first image and like/comment/save actions. */
@Composable
fun PostCard(
  post: ApiClient.Post,
  onLike: () -> Unit,
  onComments: () -> Unit,
  onSave: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Card(
    modifier = modifier.fillMaxWidth(),
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
  ) {
    Column(Modifier.padding(14.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // The display name falls back to the handle when empty; if both are empty, Avatar shows
        // "?".
        Avatar(post.avatar, post.theme, post.displayName.ifEmpty { post.handle })
        Spacer(Modifier.width(10.dp))
        // The weight lets the name column take all leftover width, which pushes the location text
        // to the row's right edge.
        Column(Modifier.weight(1f)) {
          // An empty handle is shown as the literal "@anonimo".
          Text(
            "@${post.handle.ifEmpty { "anonimo" }}",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
          )
          if (post.communityName.isNotEmpty()) {
            Text(
              post.communityName,
              style = MaterialTheme.typography.labelSmall,
              color = MaterialTheme.colorScheme.primary,
            )
          }
        }
        if (post.location.isNotEmpty()) {
          Text(
            post.location,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
      }
      if (post.content.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text(post.content, style = MaterialTheme.typography.bodyMedium)
      }
      // The URL is picked in order: the first entry of images (its thumbnail, else its original),
      // and only when images is empty, post.thumbnail and then post.image. If the first entry has
      // both fields empty, the result is "" and the post-level fields are never consulted.
      val imgUrl = post.images.firstOrNull()?.let { it.thumbnail.ifEmpty { it.original } }
        ?: post.thumbnail.ifEmpty { post.image }
      // The spacer and image appear only for a non-empty URL, so posts without an image leave no
      // gap.
      if (imgUrl.isNotEmpty()) {
        Spacer(Modifier.height(10.dp))
        RemoteImage(
          imgUrl,
          Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(12.dp)),
        )
      }
      Spacer(Modifier.height(4.dp))
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        IconButton(onClick = onLike) {
          // The filled heart and primary tint follow the like count: any count above zero shows
          // filled, and zero shows the outline.
          Icon(
            if (post.likes > 0) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            contentDescription = "Me gusta",
            tint = if (post.likes > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
        Text(
          post.likes.toString(),
          style = MaterialTheme.typography.labelMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        IconButton(onClick = onComments) {
          Icon(Icons.Filled.ChatBubbleOutline, contentDescription = "Comentarios")
        }
        Text(
          post.replyCount.toString(),
          style = MaterialTheme.typography.labelMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        IconButton(onClick = onSave) {
          // The save icon and its tint follow post.bookmarked.
          Icon(
            if (post.bookmarked) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
            contentDescription = "Guardar",
            tint = if (post.bookmarked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
      }
    }
  }
}

@Composable
fun Avatar(avatar: String, theme: String, name: String) {
  // Draws a fixed 36dp circle holding the first letter of the name.
  Box(
    modifier = Modifier
      .size(36.dp)
      .clip(CircleShape)
      .background(
        if (theme.isNotEmpty()) {
          // parseColor throws on strings it cannot read, such as "abc". runCatching turns that
          // into the primaryContainer fallback, so a bad theme value never aborts composition.
          runCatching { Color(android.graphics.Color.parseColor(theme)) }.getOrDefault(MaterialTheme.colorScheme.primaryContainer)
        } else MaterialTheme.colorScheme.primaryContainer
      ),
    contentAlignment = Alignment.Center,
  ) {
    // Takes one character and uppercases it, so "maria" gives "M"; an empty name gives "?".
    val initial = name.take(1).uppercase().ifEmpty { "?" }
    Text(initial, color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.titleSmall)
  }
}

/** Downloads the image at [url] on the IO dispatcher and shows it cropped;
 *  shows a spinner while loading and a broken-image icon if it fails. */
@Composable
fun RemoteImage(url: String, modifier: Modifier = Modifier) {
  // Keyed on the URL so a new URL starts with a fresh error flag.
  var error by remember(url) { mutableStateOf(false) }
  // With key1 = url, the producer coroutine is cancelled and relaunched when the URL changes. Its
  // value starts null, so the spinner shows until a result arrives.
  val bitmap by produceState<Bitmap?>(initialValue = null, key1 = url) {
    // Clears any failure left from the previous URL before loading again.
    error = false
    // A null result sets error, which swaps the spinner for the broken-image icon.
    value = withContext(Dispatchers.IO) {
      // Network or URL exceptions become null here, and so does decodeByteArray returning null for
      // bytes that are not an image.
      runCatching {
        // Reads the whole response into memory before decoding; use closes the stream even when
        // reading throws.
        val bytes = URL(url).openStream().use { it.readBytes() }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
      }.getOrNull()
    }.also { if (it == null) error = true }
  }
  // Until a bitmap exists, a placeholder box takes its place with the same modifier, so the layout
  // size does not jump when the image arrives.
  bitmap?.let {
    Image(
      bitmap = it.asImageBitmap(),
      contentDescription = null,
      modifier = modifier,
      contentScale = ContentScale.Crop,
    )
  } ?: Box(
    modifier.background(MaterialTheme.colorScheme.surfaceVariant),
    contentAlignment = Alignment.Center,
  ) {
    // The error flag tells a finished failure apart from a load still in progress.
    if (error) {
      Icon(
        Icons.Filled.BrokenImage,
        contentDescription = "No se pudo cargar la imagen",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    } else {
      CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
    }
  }
}
