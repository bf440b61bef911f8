/*
 * Tests the update flow through UpdateController, which combines release checking, APK download
 * and install, remote config and hotfix loading. publish() writes a manifest into the served files
 * with a chosen versionCode and optional extra keys. controller() wires the four parts onto the
 * Main dispatcher, and check() then fetches the manifest, the optional config and the optional
 * hotfix. The last three tests call parseManifest, HotUpdate and RemoteConfig directly to pin
 * their rules.
 */
package com.lansazo.app.ui

import android.app.Activity
import android.content.Intent
import com.lansazo.app.App
import com.lansazo.app.BackendRule
import com.lansazo.app.BuildConfig
import com.lansazo.app.appOn
import com.lansazo.app.await
import com.lansazo.app.core.AppUpdater
import com.lansazo.app.core.HotUpdate
import com.lansazo.app.core.RemoteConfig
import com.lansazo.app.core.UpdateChecker
import com.lansazo.app.hotfix.HotfixModule
import com.lansazo.app.login
import com.lansazo.app.waitUntil
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** J11-J13 through UpdateController -> UpdateChecker, AppUpdater, RemoteConfig, HotUpdate; their rules. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val files = BackendRule()
    private lateinit var app: App
    private lateinit var apk: String
    /**
     * These are the hotfix bytes; their SHA-256 is published in the manifest and checked by
     * HotUpdate.
     */
    private val hotfix = "modulo".toByteArray()

    @Before fun setUp() {
        app = appOn(files.backend)
        // The 200,000-byte APK is checked for its full length after download.
        apk = files.serve("app.apk", ByteArray(200_000) { it.toByte() })
    }

    /**
     * extra is spliced in before the closing brace to add config or hotfix keys. Each listed ABI
     * and universal point at the same APK.
     */
    private fun publish(versionCode: Int, extra: String = "") {
        app.settings.appManifestUrl = files.serve("latest.json", """{"version":"1.2.0","versionCode":$versionCode,
            "urls":{"arm64-v8a":"$apk","x86_64":"$apk","universal":"$apk"}$extra}""".toByteArray())
    }

    /**
     * scope is replaced with one on Dispatchers.Main; releaseHotfixIsApplied relies on the module
     * being applied on the main looper.
     */
    private fun controller() = UpdateController(
        UpdateChecker(app, app.settings), AppUpdater(app), HotUpdate(app), app.remoteConfig,
    ).apply { scope = CoroutineScope(Dispatchers.Main) }

    private fun installerIntent(): Intent {
        // The installer starts asynchronously: peek waits without consuming the intent, then
        // nextStartedActivity takes it, so each call sees one launch.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    @Test fun availableReleaseIsDownloadedAndInstalled() {
        // versionCode 5 is offered as an update, while the other tests treat 4 as current.
        publish(5)
        val c = controller()
        c.check(manual = false, context = app)
        waitUntil { c.release != null }
        assertEquals("1.2.0", c.release!!.version)
        c.startUpdate(null, BuildConfig.APPLICATION_ID)
        val intent = installerIntent()
        assertEquals(100, c.progress)
        // The installer gets a content URI rather than a file path, along with the APK MIME type.
        assertEquals(listOf(Intent.ACTION_VIEW, "content", AppUpdater.APK_MIME),
            listOf(intent.action, intent.data!!.scheme, intent.type))
        assertEquals(200_000L, File(app.cacheDir, "updates/update.apk").length())
        // Installed from Play: Play is tried first and, being absent here, the download follows.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, AppUpdater.PLAY_STORE, AppUpdater.PLAY_STORE)
        assertEquals(AppUpdater.Source.PLAY, c.updater.installSource())
        // The log under the AppUpdater tag shows the Play route was attempted before the download.
        c.startUpdate(Robolectric.buildActivity(Activity::class.java).create().get(), BuildConfig.APPLICATION_ID)
        assertEquals("content", installerIntent().data!!.scheme)
        assertTrue(ShadowLog.getLogsForTag("AppUpdater").isNotEmpty())
        // Pointing the release at a missing file makes the download fail, and the HTTP status
        // appears in the error.
        c.release = c.release!!.copy(url = "${files.backend.url}/missing.apk")
        c.startUpdate(null, BuildConfig.APPLICATION_ID)
        waitUntil { !c.downloading }
        assertEquals("No se pudo descargar la actualizacion: Error 404", c.error)
    }

    @Test fun manualCheckTellsTheResult() {
        publish(4)
        val c = controller()
        c.check(manual = true, context = app)
        // A manual check reports its result as a toast, even when no update exists.
        waitUntil { ShadowToast.showedToast("Estas al dia") }
        app.settings.appManifestUrl = "${files.backend.url}/missing.json"
        c.check(manual = true, context = app)
        // A missing manifest yields the failure toast, and release stays null.
        waitUntil { ShadowToast.showedToast("No se pudo comprobar: No se pudo comprobar (404)") }
        assertEquals(null, c.release)
    }

    @Test fun releaseConfigIsFetchedCachedAndLimitsTheFeed() {
        files.serve("config.json", """{"banner":"Mantenimiento","features":{"feed":false},"maxFeed":1}""".toByteArray())
        // The config URL is fetched even though version 4 is current and the check is not manual.
        publish(4, ""","config":"${files.backend.url}/config.json"""")
        val c = controller()
        c.check(manual = false, context = app)
        waitUntil { c.config.banner == "Mantenimiento" }
        assertEquals(false, app.remoteConfig.isEnabled("feed"))
        app.login(files.backend, "ana@example.org")
        repeat(2) { await { app.api.createPost("Post $it", "c1") }.getOrThrow() }
        val feed = FeedViewModel(app).apply { refresh() }
        waitUntil { !feed.loading }
        // maxFeed 1 limits the feed to its newest post, "Post 1".
        assertEquals(listOf("Post 1"), feed.posts.map { it.content })
    }

    @Test fun releaseHotfixIsApplied() {
        // appliedOnMain lives in a companion object, so it survives between tests and must be
        // cleared first.
        HotfixModule.appliedOnMain.clear()
        val url = files.serve("hotfix.dex", hotfix)
        publish(4, ""","hotfix":{"url":"$url","sha256":"${sha256(hotfix)}","version":2}""")
        controller().check(manual = false, context = app)
        waitUntil { HotfixModule.appliedOnMain.isNotEmpty() }
        // The list holds one true: the module was applied once, on the main looper.
        assertEquals(listOf(true), HotfixModule.appliedOnMain)
    }

    @Test fun hotfixRules() {
        HotfixModule.appliedOnMain.clear()
        val url = files.serve("hotfix.dex", hotfix)
        val hot = HotUpdate(app)
        assertEquals(HotUpdate.Result.Failed("El modulo no coincide con el hash publicado"),
            await { hot.apply(HotUpdate.Module(url, "0".repeat(64), 3)) })
        assertEquals(HotUpdate.Result.Applied("hotfix-prueba"), await { hot.apply(HotUpdate.Module(url, sha256(hotfix), 3)) })
        // A repeat of version 3 is UpToDate, which keeps the apply count at one.
        assertEquals(HotUpdate.Result.UpToDate, await { hot.apply(HotUpdate.Module(url, sha256(hotfix), 3)) })
        assertEquals(1, HotfixModule.appliedOnMain.size)
    }

    @Test fun manifestRules() {
        fun parse(json: String, installed: Int = 4, abi: String = "x86_64") = UpdateChecker.parseManifest(json, installed, abi)
        val urls = """"urls":{"x86_64":"abi","universal":"uni"},"url":"top""""
        // The ABI-specific URL beats both universal and the top-level url. An ABI not listed falls
        // back to universal.
        assertEquals("abi", (parse("""{"versionCode":5,$urls}""") as UpdateChecker.Result.Available).release.url)
        assertEquals("uni", (parse("""{"versionCode":5,$urls}""", abi = "armeabi-v7a") as UpdateChecker.Result.Available).release.url)
        // Without urls, the top-level url is used. A hotfix lacking url and version parses to
        // null.
        val plain = parse("""{"versionCode":4,"url":"top","hotfix":{"sha256":"x"}}""") as UpdateChecker.Result.Current
        assertEquals("top" to null, plain.release.url to plain.release.hotfix)
        // A lower versionCode is still Current, not Failed; only unreadable JSON fails.
        assertTrue(parse("""{"versionCode":3}""") is UpdateChecker.Result.Current)
        assertTrue(parse("no es json") is UpdateChecker.Result.Failed)
    }

    @Test fun remoteConfigRules() {
        val config = RemoteConfig(app)
        // With nothing saved, current() is the default Config, and features are enabled.
        assertEquals(RemoteConfig.Config(), config.current())
        assertTrue(config.isEnabled("feed"))
        val parsed = config.parse("""{"features":{"feed":"quizas","chat":true}}""")
        // A value that is not boolean, such as "quizas", is read as false.
        assertEquals(RemoteConfig.Config(features = mapOf("feed" to false, "chat" to true)), parsed)
        config.save(parsed.copy(maxFeed = 5))
        files.serve("bad.json", "{roto".toByteArray())
        assertTrue(await { config.fetch("${files.backend.url}/bad.json") }.isFailure)
        assertTrue(await { config.fetch("${files.backend.url}/none.json") }.isFailure)
        // Failed fetches, bad JSON or 404, leave the saved config untouched.
        assertEquals(parsed.copy(maxFeed = 5), config.current())
        assertEquals(false, config.isEnabled("feed"))
    }

    /**
     * Lowercase hex with two digits per byte gives 64 characters, the same form as the mismatch
     * case.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
