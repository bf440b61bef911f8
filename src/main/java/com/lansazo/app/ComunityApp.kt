package com.lansazo.app

/** Flavor "Comunity": apunta por defecto al manifest de Comunity. */
class ComunityApp : App() {
    override fun onAppReady() {
        // Runs on every process start, after App has built settings; an address already stored is kept.
        if (settings.appManifestUrl.isEmpty()) settings.appManifestUrl =
            "https://storage.example/lansazo/apps/comunity/latest.json"
    }
}
