package com.lansazo.app.hotfix

import android.content.Context
import android.os.Looper
import com.lansazo.app.core.UpdateModule

/**
 * Stand-in for the class of the downloaded hotfix package: the JVM can't load DEX code, so
 * DexClassLoader finds this class through its parent loader.
 */
class HotfixModule : UpdateModule {
    override fun id() = "hotfix-prueba"

    override fun apply(context: Context) {
        appliedOnMain += Looper.myLooper() == Looper.getMainLooper()
    }

    companion object {
        val appliedOnMain = mutableListOf<Boolean>()
    }
}
