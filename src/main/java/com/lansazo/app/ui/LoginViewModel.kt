/*
 * Drives a two-step email login for a Compose screen: requestCode checks the email and asks
 * app.api for a code, moving step to CODE on success, then verify checks the code and sets
 * loggedIn. busy blocks overlapping calls while a request runs.
 */
package com.lansazo.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansazo.app.App
import kotlinx.coroutines.launch

/** Máquina de estados del login por correo: pedir código → confirmar código → entrar. */
class LoginViewModel(private val app: App) : ViewModel() {

    enum class Step { EMAIL, CODE }

    var step by mutableStateOf(Step.EMAIL)
        private set
    var email by mutableStateOf("")
    var handle by mutableStateOf("")      // opcional; vacío se envía como null
    var code by mutableStateOf("")
    var error by mutableStateOf<String?>(null)
    var info by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
        private set
    var loggedIn by mutableStateOf(false)
        private set

    /** Paso 1: pedir el código al servidor (que lo envía por correo). */
    fun requestCode(force: Boolean = false) {
        // Ignores taps while a request is in flight; busy is cleared only after the launched call
        // finishes.
        if (busy) return
        val em = email.trim()
        if (!em.contains('@') || em.length < 5) {
            error = "Escribe un correo valido"; return
        }
        busy = true; error = null; info = null
        viewModelScope.launch {
            app.api.requestCode(em, handle.trim().ifEmpty { null }, force)
                .onSuccess { step = Step.CODE; info = "Te enviamos un codigo de 6 digitos a $em" }
                .onFailure { error = it.message }
            // This runs after either outcome, so a failure leaves step unchanged and the user can
            // retry.
            busy = false
        }
    }

    /** Paso 2: confirmar el código de 6 dígitos → entrar. */
    fun verify() {
        if (busy) return
        val c = code.trim()
        if (c.length != 6 || !c.all { it.isDigit() }) {
            error = "El codigo tiene 6 digitos"; return
        }
        busy = true; error = null
        viewModelScope.launch {
            app.api.verifyCode(email.trim(), c)
                .onSuccess { loggedIn = true }
                .onFailure { error = it.message }
            busy = false
        }
    }

    /**
     * Keeps email and handle so the user can edit them and resend.
     */
    fun backToEmail() { step = Step.EMAIL; code = ""; error = null; info = null }
}
