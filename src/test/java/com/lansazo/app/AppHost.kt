package com.lansazo.app

import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.StandInBackend

/**
 * Runs the app in its host here: Robolectric builds ComunityApp from the manifest, this starts the
 * stand-in backend (-Dport, -Dfiles), points the settings at it and starts MainActivity. It prints
 * the texts on the screen, then reads commands, one a line, and prints the screen after each:
 * `type LABEL=TEXT`, `click TEXT` (a text or an icon's description), `restart`, `wait`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppHost {
    @Test fun run() {
        val files = System.getProperty("files")?.let(::File) ?: Files.createTempDirectory("files").toFile()
        val backend = StandInBackend(files).start(System.getProperty("port")?.toInt() ?: 0)
        var activity = launch(backend)
        printScreen()
        while (true) {
            val line = readLine()?.trim() ?: break
            val arg = line.substringAfter(' ', "")
            runCatching {
                when (line.substringBefore(' ')) {
                    "type" -> type(arg.substringBefore('='), arg.substringAfter('='))
                    "click" -> click(arg)
                    "restart" -> { activity.close(); activity = ActivityScenario.launch(MainActivity::class.java) }
                }
            }.onFailure { println("(no se pudo) ${it.message}") }
            printScreen()
        }
        activity.close()
        backend.shutdown()
    }

    companion object {
        private val roots = mutableListOf<ViewRootForTest>()
        private var toasts = 0

        /** Points the app at [backend] (API and update manifest) and starts MainActivity. */
        fun launch(backend: StandInBackend): ActivityScenario<MainActivity> {
            roots.clear()
            ViewRootForTest.onViewCreatedCallback = { roots += it }
            val app = appOn(backend)
            app.settings.appManifestUrl = "${backend.url}/latest.json"
            return ActivityScenario.launch(MainActivity::class.java)
        }

        private fun nodes(merged: Boolean): List<SemanticsNode> {
            fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
            return roots.filter { it.view.isAttachedToWindow }.flatMap {
                all(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode)
            }
        }

        private fun texts(node: SemanticsNode): List<String> = node.config.let { c ->
            c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" }) +
                c.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        }

        private fun <T : Function<Boolean>> action(key: SemanticsPropertyKey<AccessibilityAction<T>>, label: String): T =
            nodes(merged = true).firstOrNull { key in it.config && label in texts(it) }?.config?.get(key)?.action
                ?: error("No hay \"$label\" en la pantalla")

        fun click(text: String) {
            action(SemanticsActions.OnClick, text)()
        }

        fun type(label: String, text: String) {
            action(SemanticsActions.SetText, label)(AnnotatedString(text))
        }

        /** The texts on the screen, in order: texts, [field contents] and icon descriptions. */
        fun screen(): List<String> = nodes(merged = false).flatMap(::texts)

        /** Runs the main looper (and its clock) and lays out until the screen holds still; gives it. */
        @OptIn(ExperimentalComposeUiApi::class)
        fun settle(): List<String> {
            var last = emptyList<String>()
            var still = 0
            val end = System.currentTimeMillis() + 10_000
            while (still < 5 && System.currentTimeMillis() < end) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                // What a device's draw pass does: Robolectric draws nothing, so lay out here.
                roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
                val now = screen()
                still = if (now == last) still + 1 else 0
                last = now
            }
            return last
        }

        private fun printScreen() {
            println("----- pantalla -----")
            settle().forEach(::println)
            if (ShadowToast.shownToastCount() > toasts) println("(aviso) ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let {
                println("(abre) ${it.action} ${it.data} ${it.type}")
            }
        }
    }
}
