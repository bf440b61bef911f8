/*
 * Builds the process-wide dependencies in onCreate and then calls onAppReady, so a subclass sees
 * every field already assigned. The fields are lateinit, so reading any of them before onCreate
 * throws.
 */
package com.lansazo.app

import android.app.Application
import com.lansazo.app.core.ApiClient
import com.lansazo.app.core.AppSettings
import com.lansazo.app.core.RemoteConfig
import com.lansazo.app.core.SessionStore

/** Contenedor global de dependencias. */
open class App : Application() {
    lateinit var settings: AppSettings
        protected set
    lateinit var session: SessionStore
        protected set
    lateinit var api: ApiClient
        protected set
    lateinit var remoteConfig: RemoteConfig
        protected set

    override fun onCreate() {
        super.onCreate()
        settings = AppSettings(this)
        session = SessionStore(this)
        // The API client takes settings and session, so those two must be assigned before this
        // line.
        api = ApiClient(settings, session)
        remoteConfig = RemoteConfig(this)
        onAppReady()
    }

    /** Las flavors pueden sobrescribir para inyectar defaults propios. */
    protected open fun onAppReady() {}
}
