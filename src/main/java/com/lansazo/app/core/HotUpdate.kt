package com.lansazo.app.core

import android.content.Context
import android.util.Log
import dalvik.system.DexClassLoader
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Parche en caliente del usuario final.
 *
 * La app incluye un punto de extension: descarga un paquete DEX
 * (verificado por SHA-256) y lo carga con [DexClassLoader].
 *
 * Convencion: el paquete debe contener la clase
 * [MODULE_CLASS] que implemente [UpdateModule].
 *
 * El hash del archivo descargado debe coincidir con el publicado.
 */
class HotUpdate(private val context: Context) {

    data class Module(
        val url: String,
        val sha256: String,
        /** Version entera del modulo; solo se aplica si es mayor. */
        val version: Int = 1,
    )

    sealed interface Result {
        data object UpToDate : Result
        data class Applied(val id: String) : Result
        data class Failed(val reason: String) : Result
    }

    private val prefs by lazy {
        context.getSharedPreferences("lansazo_hot", Context.MODE_PRIVATE)
    }

    /**
     * Descarga, verifica y carga el modulo si su version es mayor a la
     * ya aplicada.
     */
    suspend fun apply(module: Module?): Result = withContext(Dispatchers.IO) {
        if (module == null || module.url.isEmpty()) return@withContext Result.UpToDate

        val installed = prefs.getInt(KEY_VERSION, 0)
        if (installed >= module.version) return@withContext Result.UpToDate

        try {
            val dir = File(context.filesDir, "hotfix").apply { mkdirs() }
            val dexFile = File(dir, "module-${module.version}.dex")

            // Reutiliza el archivo ya descargado si su hash coincide.
            if (!dexFile.exists() || sha256(dexFile) != module.sha256.lowercase()) {
                val request = Request.Builder().url(module.url).get().build()
                http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        return@withContext Result.Failed("Error ${response.code}")
                    }
                    (response.body?.bytes() ?: return@withContext Result.Failed("Respuesta vacia"))
                        .also { dexFile.writeBytes(it) }
                }
            }

            if (!sha256(dexFile).equals(module.sha256, ignoreCase = true)) {
                return@withContext Result.Failed("El modulo no coincide con el hash publicado")
            }
            dexFile.setReadOnly()

            val loader = DexClassLoader(
                dexFile.absolutePath,
                null,
                context.cacheDir.absolutePath,
                context.classLoader,
            )

            val clazz = loader.loadClass(MODULE_CLASS)
            val instance = clazz.getDeclaredConstructor().newInstance() as? UpdateModule
                ?: return@withContext Result.Failed("El modulo no implementa UpdateModule")

            // Ejecuta en el hilo principal.
            withContext(Dispatchers.Main) { instance.apply(context) }

            prefs.edit()
                .putInt(KEY_VERSION, module.version)
                .putString(KEY_ID, instance.id())
                .apply()

            Result.Applied(instance.id())
        } catch (t: Throwable) {
            Log.w(TAG, "No se pudo aplicar el modulo: ${t.message}")
            Result.Failed(t.message ?: "Error desconocido")
        }
    }

    fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n == -1) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val TAG = "HotUpdate"
        const val MODULE_CLASS = "com.lansazo.app.hotfix.HotfixModule"
        private const val KEY_VERSION = "module_version"
        private const val KEY_ID = "module_id"
        private val http by lazy {
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
        }
    }
}
