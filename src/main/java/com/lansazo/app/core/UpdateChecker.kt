/*
 * Fetches a JSON update manifest over HTTP on the IO dispatcher and passes the body, the installed
 * versionCode and a normalized device ABI to a parser that needs no network. The parser picks a
 * download URL in this order: the ABI key, then "universal" inside "urls", then the top-level
 * "url". It builds a Release with an optional hotfix module and config URL. Exceptions and HTTP
 * errors thrown during the check or the parse come back as Failed with a message instead of being
 * rethrown.
 */
package com.lansazo.app.core

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Reads the published update manifest and compares versionCode to the installed one.
 * An update is only offered if it is HIGHER than what is installed (never downgrades).
 * Prefers the APK for the device ABI; otherwise the universal one.
 */
class UpdateChecker(
    private val context: Context,
    private val settings: AppSettings,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build(),
) {
    data class Release(
        val version: String,
        val versionCode: Int,
        val notes: String,
        val url: String,
        val publishedAt: String = "",
        /**
         * Optional hotfix module.
         */
        val hotfix: HotUpdate.Module? = null,
        /**
         * URL of the remote config. "" = none published.
         */
        val configUrl: String = "",
    )

    /**
     * Available and Current both carry the parsed Release, so a caller can show the notes and
     * hotfix even when there is no newer APK.
     */
    sealed interface Result {
        data class Available(val release: Release) : Result
        data class Current(val release: Release) : Result
        data class Failed(val message: String) : Result
    }

    /**
     * Installed versionCode, or 0 if the package info is not available.
     */
    fun installedVersionCode(): Int = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            info.versionCode
        }
    } catch (_: PackageManager.NameNotFoundException) {
        // With 0, any manifest whose versionCode is 1 or more counts as Available.
        0
    }

    fun installedVersionName(): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    } catch (_: PackageManager.NameNotFoundException) {
        ""
    }

    suspend fun check(): Result = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(settings.appManifestUrl).get().build()
            // use closes the response even when the lambda returns early through
            // return@withContext.
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext Result.Failed("No se pudo comprobar (${response.code})")
                val body = response.body?.string() ?: return@withContext Result.Failed("Respuesta vacia")
                parseManifest(body, installedVersionCode(), deviceAbi())
            }
        } catch (t: Exception) {
            Log.w("UpdateChecker", "Comprobacion de actualizaciones fallo: ${t.message}")
            Result.Failed(t.message ?: "Sin conexion")
        }
    }

    private fun deviceAbi(): String {
        // The first supported ABI is the device's preferred one. "arm64" is tested before
        // "armeabi", so "arm64-v8a" maps to the arm64 key. A plain "x86" matches none of the tests
        // and falls to "universal".
        val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: return "universal"
        return when {
            abi.contains("arm64") -> "arm64-v8a"
            abi.contains("armeabi") -> "armeabi-v7a"
            abi.contains("x86_64") -> "x86_64"
            else -> "universal"
        }
    }

    companion object {
        /**
         * Pure parser, without network access.
         */
        fun parseManifest(json: String, installedCode: Int, abi: String): Result {
            return try {
                val obj = JSONObject(json)
                // A missing versionCode becomes 0, which never exceeds an installed code, so the
                // result is Current.
                val versionCode = obj.optInt("versionCode", 0)
                val urls = obj.optJSONObject("urls")
                // optString returns "" for a missing key, so takeIf lets the chain fall through to
                // the next source. If all three are absent, url ends up empty.
                val url = urls?.optString(abi)?.takeIf { it.isNotEmpty() }
                    ?: urls?.optString("universal")?.takeIf { it.isNotEmpty() }
                    ?: obj.optString("url")
                val hotfix = obj.optJSONObject("hotfix")?.let { hf ->
                    val hUrl = hf.optString("url", "")
                    // A hotfix entry without a url is dropped. Otherwise sha256 defaults to "" and
                    // version defaults to 1.
                    if (hUrl.isEmpty()) {
                        null
                    } else {
                        HotUpdate.Module(
                            url = hUrl,
                            sha256 = hf.optString("sha256", ""),
                            version = hf.optInt("version", 1),
                        )
                    }
                }
                // For example, with installed code 12, a manifest code of 13 gives Available,
                // while 12 or 11 gives Current.
                val release = Release(
                    version = obj.optString("version", ""),
                    versionCode = versionCode,
                    notes = obj.optString("notes", ""),
                    url = url,
                    publishedAt = obj.optString("publishedAt", ""),
                    hotfix = hotfix,
                    configUrl = obj.optString("config", ""),
                )
                // Never downgrade: only higher versionCode.
                if (versionCode > installedCode) Result.Available(release) else Result.Current(release)
            } catch (t: Exception) {
                // Malformed JSON fails in the JSONObject constructor and lands here.
                Result.Failed(t.message ?: "Manifiesto invalido")
            }
        }
    }
}
