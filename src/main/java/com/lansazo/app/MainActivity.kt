/*
 * Starts the Compose UI and hands it the Application cast to App. Root wraps the content in the
 * update gate and switches between login and feed through a local flag that each screen's callback
 * flips.
 */
package com.lansazo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.lansazo.app.ui.FeedScreen
import com.lansazo.app.ui.LoginScreen
import com.lansazo.app.ui.UpdateGate
import com.lansazo.app.ui.rememberUpdateController

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the running Application is not App or a subclass.
        setContent { MaterialTheme { Surface { Root(application as App) } } }
    }
}

/**
 * Raíz: pasa por el control de actualizaciones in-app y
 * decide entre login y feed según la sesión.
 */
@Composable
private fun Root(app: App) {
    // Read from the session only on first composition; after that only the callbacks below change
    // it.
    var loggedIn by remember { mutableStateOf(app.session.isLoggedIn) }
    val update = rememberUpdateController(app)

    UpdateGate(app = app, controller = update) {
        if (loggedIn) {
            FeedScreen(app) { loggedIn = false }
        } else {
            LoginScreen(app) { loggedIn = true }
        }
    }
}
