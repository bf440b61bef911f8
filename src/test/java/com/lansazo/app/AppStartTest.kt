package com.lansazo.app

import androidx.test.core.app.ActivityScenario
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.StandInBackend

/** J1, J10 and the update gate (J11, J12): the app as the host starts it (README command (c)). */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val files = BackendRule()

    private val started = mutableListOf<ActivityScenario<MainActivity>>()

    private fun launch(backend: StandInBackend) = AppHost.launch(backend).also { started += it }

    private fun shows(text: String) = waitUntil { text in AppHost.screen() }

    // Compose's main-thread dispatcher outlives a test: end with nothing of it still queued.
    @After fun closeActivities() {
        started.forEach { it.close() }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    @Test fun withoutSessionTheLoginShows() {
        launch(files.backend)
        shows("Enviar codigo")
    }

    @Test fun withSessionTheFeedShowsAndLogoutReturnsToLogin() {
        val app = appOn(files.backend)
        app.login(files.backend, "ana@example.org")
        launch(files.backend)
        shows("@ana")
        AppHost.click("Salir")
        shows("Enviar codigo")
        assertFalse(app.session.isLoggedIn)
    }

    @Test fun theGateOffersTheReleaseAndAppliesItsConfig() {
        val moved = StandInBackend(files.root).start()
        files.serve("config.json", """{"banner":"Mantenimiento","features":{"feed":false},"apiBaseUrl":"${moved.url}"}""".toByteArray())
        files.serve("latest.json", """{"version":"1.2.0","versionCode":5,"url":"${files.backend.url}/app.apk",
            "config":"${files.backend.url}/config.json"}""".toByteArray())
        val app = appOn(files.backend)
        app.login(files.backend, "ana@example.org")
        launch(files.backend)
        shows("Nueva version 1.2.0")
        shows("Mantenimiento")
        assertEquals(moved.url, app.settings.baseUrl)
        started.removeAt(0).close()
        launch(moved)
        shows("El muro no esta disponible por ahora")
        moved.shutdown()
    }
}
