package com.lansazo.app.ui

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lansazo.app.App
import com.lansazo.app.BuildConfig
import com.lansazo.app.core.AppUpdater
import com.lansazo.app.core.HotUpdate
import com.lansazo.app.core.UpdateChecker

/** El [UpdateController] de la app, con el scope de la composicion. */
@Composable
fun rememberUpdateController(app: App): UpdateController {
    val scope = rememberCoroutineScope()
    return remember {
        UpdateController(UpdateChecker(app, app.settings), AppUpdater(app), HotUpdate(app), app.remoteConfig)
            .apply { this.scope = scope }
    }
}

/**
 * Comprueba actualizaciones al arrancar, ofrece el release nuevo, muestra el banner de la config
 * remota y aplica su URL base; debajo va [content].
 */
@Composable
fun UpdateGate(app: App, controller: UpdateController, content: @Composable () -> Unit) {
    val context = LocalContext.current
    LaunchedEffect(Unit) { controller.check(manual = false, context = context) }
    val config = controller.config
    LaunchedEffect(config.apiBaseUrl) {
        if (config.apiBaseUrl.isNotEmpty()) app.settings.baseUrl = config.apiBaseUrl
    }
    Column(Modifier.fillMaxSize()) {
        if (config.banner.isNotEmpty()) {
            Text(
                config.banner,
                Modifier.fillMaxWidth().padding(12.dp),
                color = MaterialTheme.colorScheme.tertiary,
            )
        }
        controller.release?.let { release ->
            Card(Modifier.fillMaxWidth().padding(12.dp)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Nueva version ${release.version}", style = MaterialTheme.typography.titleMedium)
                    if (release.notes.isNotEmpty()) Text(release.notes)
                    if (controller.downloading) {
                        LinearProgressIndicator(
                            progress = { controller.progress / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text("Descargando ${controller.progress}%")
                    } else {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = {
                                controller.startUpdate(context as? Activity, BuildConfig.APPLICATION_ID)
                            }) { Text("Actualizar") }
                            TextButton(onClick = { controller.release = null }) { Text("Mas tarde") }
                        }
                    }
                }
            }
        }
        controller.error?.let {
            Text(it, Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.error)
        }
        TextButton(onClick = { controller.check(manual = true, context = context) }) {
            Text("Buscar actualizaciones")
        }
        Box(Modifier.weight(1f)) { content() }
    }
}
