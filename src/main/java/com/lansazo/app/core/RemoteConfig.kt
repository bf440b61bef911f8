package com.lansazo.app.core

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * Config remota de la app.
 *
 * Permite apagar secciones, mostrar un banner de aviso y rotar la URL base.
 *
 * El JSON remoto tiene esta forma:
 *
 * ```json
 * {
 *   "banner": "Texto opcional para mostrar al usuario (vacío = sin banner)",
 *   "features": {
 *     "feed": true
 *   },
 *   "apiBaseUrl": "https://config.example",
 *   "maxFeed": 30
 * }
 * ```
 *
 * - `features`: cualquier clave a `false` para deshabilitar esa sección.
 * - `banner`: texto de aviso; vacío = sin banner.
 * - `apiBaseUrl`: rotar la URL base sin tocar código.
 *
 * [RemoteConfig.fetch] descarga el JSON y lo guarda en SharedPreferences;
 * [current] lee desde ahí los valores cacheados (con todo activo por defecto).
 */
class RemoteConfig(private val context: Context) {

    /** Datos de config. Todos los campos tienen default para no romper si falta alguno. */
    data class Config(
        val banner: String = "",
        val features: Map<String, Boolean> = emptyMap(),
        val apiBaseUrl: String = "",
        val maxFeed: Int = 30
    )

    private val prefs by lazy {
        context.getSharedPreferences("lansazo_config", Context.MODE_PRIVATE)
    }

    companion object {
        private const val KEY_BANNER = "banner"
        private const val KEY_FEATURES = "features"
        private const val KEY_API_URL = "api_base_url"
        private const val KEY_MAX_FEED = "max_feed"
        private const val TAG = "RemoteConfig"

        /** Cliente HTTP reusuable (lazy para no pagar el coste si no se usa). */
        private val http by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
        }
    }

    /**
     * Descarga la config remota de [url] en [Dispatchers.IO] y la persiste.
     *
     * Devuelve la [Config] nueva, o el fallo si la red falla.
     */
    suspend fun fetch(url: String): Result<Config> = withContext(Dispatchers.IO) {
        // An empty URL fails at once without touching the network or the cache.
        if (url.isEmpty()) return@withContext Result.failure(Exception("Sin URL de configuracion"))
        try {
            val request = Request.Builder().url(url).get().build()
            // A non-2xx status returns a failure and leaves the cached config as it was.
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext Result.failure(Exception("Error ${resp.code}"))
                val body = resp.body?.string() ?: return@withContext Result.failure(Exception("Vacio"))
                val config = parse(body)
                // Saved only after parse succeeds, so malformed JSON is reported through the catch
                // below and never overwrites the cache.
                save(config)
                return@withContext Result.success(config)
            }
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    /** Parsea el JSON remoto a [Config]. Tolerante a campos faltantes. */
    @Throws(JSONException::class)
    fun parse(json: String): Config {
        val obj = JSONObject(json)
        val featuresObj = obj.optJSONObject("features")
        val features = mutableMapOf<String, Boolean>()
        if (featuresObj != null) {
            for (key in featuresObj.keys()) {
                // optBoolean turns any value that is not a boolean or the string "true"/"false"
                // into false, which disables that section.
                features[key] = featuresObj.optBoolean(key)
            }
        }
        // Missing keys fall back to the same defaults as Config: empty banner and URL, and maxFeed
        // 30.
        return Config(
            banner = obj.optString("banner", ""),
            features = features,
            apiBaseUrl = obj.optString("apiBaseUrl", ""),
            maxFeed = obj.optInt("maxFeed", 30)
        )
    }

    /** Persiste la config en SharedPreferences para uso rápido al arrancar. */
    internal fun save(config: Config) {
        // apply() writes to disk in the background, but a current() call made right after already
        // sees the new values.
        prefs.edit()
            .putString(KEY_BANNER, config.banner)
            .putString(KEY_FEATURES, JSONObject(config.features).toString())
            .putString(KEY_API_URL, config.apiBaseUrl)
            .putInt(KEY_MAX_FEED, config.maxFeed)
            .apply()
    }

    /** Lee la última config cacheada. Si nunca se descargó nada, devuelve todo activo. */
    fun current(): Config {
        val features = mutableMapOf<String, Boolean>()
        try {
            val featuresJson = prefs.getString(KEY_FEATURES, "{}") ?: "{}"
            val obj = JSONObject(featuresJson)
            for (key in obj.keys()) features[key] = obj.optBoolean(key)
        } catch (_: Throwable) {}
        return Config(
            banner = prefs.getString(KEY_BANNER, "").orEmpty(),
            features = features,
            apiBaseUrl = prefs.getString(KEY_API_URL, "").orEmpty(),
            maxFeed = prefs.getInt(KEY_MAX_FEED, 30)
        )
    }

    /** true si [feature] debe mostrarse. Por defecto TRUE si no está en la config (opt-out). */
    fun isEnabled(feature: String, default: Boolean = true): Boolean =
        current().features.getOrElse(feature) { default }
}
