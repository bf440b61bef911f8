package com.lansazo.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.nio.file.Files
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.StandInBackend

/**
 * Runs the app in its host here: Robolectric builds ComunityApp from the manifest, this starts the
 * stand-in backend (-Dport, -Dfiles), points the settings at it and starts MainActivity. It prints
 * the texts on the screen, then reads commands, one a line, and prints the screen after each:
 * `type LABEL=TEXT`, `click TEXT` (a text or an icon's description), `restart`, `wait`.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        val files = System.getProperty("files")?.let(::File) ?: Files.createTempDirectory("files").toFile()
        val backend = StandInBackend(files).start(System.getProperty("port")?.toInt() ?: 0)
        var activity = launch(backend)
        printScreen(compose)
        while (true) {
            val line = readLine()?.trim() ?: break
            val arg = line.substringAfter(' ', "")
            when (line.substringBefore(' ')) {
                "type" -> compose.onNode(hasSetTextAction() and hasText(arg.substringBefore('=')))
                    .performTextReplacement(arg.substringAfter('='))
                "click" -> compose.onAllNodes(hasText(arg) or hasContentDescription(arg)).onFirst().performClick()
                "restart" -> { activity.close(); activity = ActivityScenario.launch(MainActivity::class.java) }
            }
            printScreen(compose)
        }
        backend.shutdown()
    }

    companion object {
        /** Points the app at [backend] (API and update manifest) and starts MainActivity. */
        fun launch(backend: StandInBackend): ActivityScenario<MainActivity> {
            val app = appOn(backend)
            app.settings.appManifestUrl = "${backend.url}/latest.json"
            return ActivityScenario.launch(MainActivity::class.java)
        }

        /** The texts on the screen, in order: texts, field contents and icon descriptions. */
        fun screen(compose: ComposeTestRule): List<String> =
            compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { node ->
                    val c = node.config
                    c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                        listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }) +
                        c.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
                }

        private var toasts = 0

        /** Waits until the screen holds still (the app talks to the stand-in), then prints it. */
        fun printScreen(compose: ComposeTestRule) {
            var last = emptyList<String>()
            var still = 0
            val end = System.currentTimeMillis() + 10_000
            while (still < 5 && System.currentTimeMillis() < end) {
                Thread.sleep(100)
                compose.waitForIdle()
                val now = screen(compose)
                still = if (now == last) still + 1 else 0
                last = now
            }
            println("----- pantalla -----")
            last.forEach(::println)
            if (ShadowToast.shownToastCount() > toasts) println("(aviso) ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
        }
    }
}
