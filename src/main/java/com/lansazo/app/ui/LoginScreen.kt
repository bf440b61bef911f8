package com.lansazo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lansazo.app.App
import java.util.UUID

/** Login por correo: pedir el codigo y entrar con el. */
@Composable
fun LoginScreen(app: App, onLoggedIn: () -> Unit) {
    // One view model per visit, so a login screen shown again after logout starts empty.
    val vm = viewModel(key = rememberSaveable { UUID.randomUUID().toString() }) { LoginViewModel(app) }
    LaunchedEffect(vm.loggedIn) { if (vm.loggedIn) onLoggedIn() }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Inicia sesion", style = MaterialTheme.typography.headlineSmall)
        when (vm.step) {
            LoginViewModel.Step.EMAIL -> {
                OutlinedTextField(
                    vm.email, { vm.email = it }, Modifier.fillMaxWidth(),
                    enabled = !vm.busy, label = { Text("Correo") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                OutlinedTextField(
                    vm.handle, { vm.handle = it }, Modifier.fillMaxWidth(),
                    enabled = !vm.busy, label = { Text("Usuario (opcional)") }, singleLine = true,
                )
                Button(onClick = { vm.requestCode() }, enabled = !vm.busy) { Text("Enviar codigo") }
            }
            LoginViewModel.Step.CODE -> {
                vm.info?.let { Text(it) }
                OutlinedTextField(
                    vm.code, { vm.code = it }, Modifier.fillMaxWidth(),
                    enabled = !vm.busy, label = { Text("Codigo") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                Button(onClick = { vm.verify() }, enabled = !vm.busy) { Text("Entrar") }
                TextButton(onClick = { vm.backToEmail() }, enabled = !vm.busy) { Text("Cambiar correo") }
                TextButton(onClick = { vm.requestCode(force = true) }, enabled = !vm.busy) {
                    Text("Reenviar codigo")
                }
            }
        }
        vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (vm.busy) CircularProgressIndicator()
    }
}
