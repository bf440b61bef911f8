package com.lansazo.app.ui

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lansazo.app.core.AppUpdater
import com.lansazo.app.core.HotUpdate
import com.lansazo.app.core.RemoteConfig
import com.lansazo.app.core.UpdateChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Orquesta el ciclo de actualización de la app:
 *   1. comprobar versión nueva
 *   2. DESCARGAR el APK (mostrando progreso)
 *   3. lanzar el INSTALADOR para reemplazar la app
 * Además aplica la config remota y el hotfix del MISMO release.
 */
class UpdateController(
    val checker: UpdateChecker,
    val updater: AppUpdater,
    private val hotUpdate: HotUpdate,
    private val remoteConfig: RemoteConfig,
) {
    var release by mutableStateOf<UpdateChecker.Release?>(null)
    var downloading by mutableStateOf(false)
    var progress by mutableStateOf(0)
    var error by mutableStateOf<String?>(null)
    /** Config remota cacheada; se reemplaza cuando llega la del release. */
    var config by mutableStateOf(remoteConfig.current())

    var scope: CoroutineScope? = null

    /** Comprueba la versión nueva. manual=true muestra mensajes. */
    fun check(manual: Boolean, context: Context) {
        // With no scope set, the check silently does nothing, so the scope must be assigned before
        // calling.
        val s = scope ?: return
        s.launch {
            when (val result = checker.check()) {
                is UpdateChecker.Result.Available -> {
                    release = result.release
                    aplicarExtras(result.release)
                }
                is UpdateChecker.Result.Current -> {
                    // Config and hotfix are applied even when no new APK is available.
                    aplicarExtras(result.release)
                    if (manual) Toast.makeText(context, "Estas al dia",
                        Toast.LENGTH_SHORT).show()
                }
                is UpdateChecker.Result.Failed -> {
                    // A failed check applies no extras and leaves any previous release untouched.
                    if (manual) Toast.makeText(
                        context, "No se pudo comprobar: ${result.message}",
                        Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** Reglas + hotfix del mismo release (independiente del APK). */
    private fun aplicarExtras(release: UpdateChecker.Release) {
        // An empty configUrl means no remote config is fetched.
        if (release.configUrl.isNotEmpty()) {
            scope?.launch { remoteConfig.fetch(release.configUrl).onSuccess { config = it } }
        }
        // Config and hotfix run in separate coroutines, not waiting for each other or the APK.
        release.hotfix?.let { module -> scope?.launch { hotUpdate.apply(module) } }
    }

    /**
     * Descarga el APK y lanza el instalador. Pasa [activity] + [appId] para que,
     * si la app se instaló desde PLAY, se actualice por dentro (sin instalador).
     * Si falla la primera vía cae a la descarga manual como respaldo.
     */
    fun startUpdate(activity: Activity?, appId: String) {
        // Does nothing until a check has found an available release.
        val release = release ?: return
        downloading = true
        error = null
        // Reset before launching so the UI never shows an old percentage or error.
        progress = 0
        scope?.launch {
            // Vía PLAY (si procede): actualiza dentro de Play, sin instalador.
            if (activity != null && updater.installSource() == AppUpdater.Source.PLAY) {
                // If the Play update returns false, the manual download below runs as a fallback.
                if (updater.updateViaPlay(activity, appId)) {
                    downloading = false
                    return@launch
                }
            }
            // Vía MANUAL de siempre: descarga el APK e instala.
            updater.download(release.url) { p ->
                progress = p.percent
            }.onSuccess { file ->
                progress = 100
                // Only failures reset downloading; once the installer opens, it stays true.
                updater.install(file).onFailure { e ->
                    downloading = false
                    error = "No se pudo abrir el instalador: ${e.message}"
                }
            }.onFailure { e ->
                downloading = false
                error = "No se pudo descargar la actualizacion: ${e.message}"
            }
        }
    }
}
