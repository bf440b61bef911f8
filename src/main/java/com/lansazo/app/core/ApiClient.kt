package com.lansazo.app.core

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Bridges an OkHttp async [Call] into a coroutine, cancelling the request when the coroutine is. */
internal suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // Once the coroutine is cancelled it is already finished, so this failure is not
            // resumed.
            if (!cont.isCancelled) cont.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            cont.resume(response)
        }
    })
    // A throw from cancel() is swallowed so it cannot escape the cancellation handler.
    cont.invokeOnCancellation { runCatching { cancel() } }
}
