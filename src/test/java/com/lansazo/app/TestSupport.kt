package com.lansazo.app

import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.rules.TemporaryFolder
import org.robolectric.shadows.ShadowLooper
import stubs.StandInBackend

/** The stand-in backend for one test, serving files from a temporary folder. */
class BackendRule : TemporaryFolder() {
    lateinit var backend: StandInBackend

    override fun before() {
        super.before()
        backend = StandInBackend(root).start()
    }

    override fun after() {
        backend.shutdown()
        super.after()
    }

    /** Writes a file that the stand-in serves, and gives its URL. */
    fun serve(name: String, bytes: ByteArray): String {
        root.resolve(name).writeBytes(bytes)
        return "${backend.url}/$name"
    }
}

/** Runs the main looper, advancing its clock, until [condition] holds. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Not reached in time" }
        Thread.sleep(10)
    }
}

/** Runs [block] off the main thread while the main looper keeps running, and gives its result. */
fun <T> await(block: suspend () -> T): T {
    var result: Result<T>? = null
    CoroutineScope(Dispatchers.IO).launch { result = runCatching { block() } }
    waitUntil { result != null }
    return result!!.getOrThrow()
}

/** The App that Robolectric built from the manifest (ComunityApp), pointed at the stand-in. */
fun appOn(backend: StandInBackend): App =
    ApplicationProvider.getApplicationContext<App>().apply { settings.baseUrl = backend.url }

/** Logs [email] in through ApiClient with the code the stand-in issued. */
fun App.login(backend: StandInBackend, email: String, handle: String? = null): Unit = await {
    api.requestCode(email, handle).getOrThrow()
    api.verifyCode(email, backend.codeFor(email)!!).getOrThrow()
}
