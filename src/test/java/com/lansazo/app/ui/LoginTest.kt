/*
 * Drives the login view model through its email and code steps, then checks how api errors and
 * statuses become messages. The view model rejects bad input locally before any request is sent,
 * and the server's "error" text is shown otherwise. A successful verify stores the cookie, handle
 * and user id in app.session. callRules checks four outcomes: a 401, a 404 with an error body, a
 * bare 502 and an unreachable server.
 */
package com.lansazo.app.ui

import com.lansazo.app.BackendRule
import com.lansazo.app.appOn
import com.lansazo.app.await
import com.lansazo.app.core.ApiException
import com.lansazo.app.login
import com.lansazo.app.waitUntil
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J2, J3 through LoginViewModel -> ApiClient -> stand-in, and the rules of ApiClient.call. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val files = BackendRule()

    @Test fun requestCode() {
        val vm = LoginViewModel(appOn(files.backend))
        // "ab@c" fails the local check, so the message appears without waiting on busy. "ab@cd"
        // passes that check, and the server's rejection is shown instead.
        vm.email = "ab@c"
        vm.requestCode()
        assertEquals("Escribe un correo valido", vm.error)
        vm.email = "ab@cd"
        vm.requestCode()
        waitUntil { !vm.busy }
        assertEquals("Correo no valido", vm.error)
        // Surrounding spaces are trimmed, as the info text shows the bare address.
        vm.email = " ana@example.org "
        vm.requestCode()
        waitUntil { !vm.busy }
        assertEquals(LoginViewModel.Step.CODE, vm.step)
        assertEquals("Te enviamos un codigo de 6 digitos a ana@example.org", vm.info)
        assertNull(vm.error)
    }

    @Test fun verifyCode() {
        val app = appOn(files.backend)
        val vm = LoginViewModel(app)
        vm.email = "ana@example.org"
        vm.handle = "anita"
        vm.requestCode()
        waitUntil { !vm.busy }
        // Five digits are rejected locally, before any request is sent.
        vm.code = "12345"
        vm.verify()
        assertEquals("El codigo tiene 6 digitos", vm.error)
        val first = files.backend.codeFor(vm.email)!!
        // This picks a code that is sure to differ from the one that was issued.
        vm.code = if (first == "000000") "111111" else "000000"
        vm.verify()
        waitUntil { !vm.busy }
        assertEquals("Codigo incorrecto o expirado", vm.error)
        assertFalse(vm.loggedIn)
        // force asks for a fresh code while already on the CODE step, so the code is read again
        // afterwards.
        vm.requestCode(force = true)
        waitUntil { !vm.busy }
        vm.code = files.backend.codeFor(vm.email)!!
        vm.verify()
        waitUntil { vm.loggedIn }
        // The cookie header is built from the stored token under the name enlace_session.
        assertEquals("enlace_session=${app.session.token}", app.session.cookieHeader())
        // The handle sent with the code request becomes the user's handle.
        assertEquals("anita", app.session.handle)
        assertEquals(app.session.userId, await { app.api.me() }.getOrThrow()!!.id)
        vm.backToEmail()
        assertEquals(LoginViewModel.Step.EMAIL, vm.step)
        assertEquals("", vm.code)
    }

    @Test fun callRules() {
        val app = appOn(files.backend)
        // A 401 reaches parse: me() reads it as no session.
        assertNull(await { app.api.me() }.getOrThrow())
        app.login(files.backend, "ana@example.org")
        // ApiException carries both the server's error text and the HTTP status.
        val missing = await { app.api.react("nope") }.exceptionOrNull() as ApiException
        assertEquals("Post no encontrado" to 404, missing.message to missing.status)
        val bare = MockWebServer().apply { enqueue(MockResponse().setResponseCode(502)) }
        app.settings.baseUrl = bare.url("/").toString()
        // A 502 with no body falls back to "Error 502".
        assertEquals("Error 502", await { app.api.feed() }.exceptionOrNull()!!.message)
        bare.shutdown()
        // After shutdown, the failed connection maps to the no-connection message.
        assertEquals("No hay conexion con el servidor", await { app.api.feed() }.exceptionOrNull()!!.message)
    }
}
