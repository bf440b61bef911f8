// STAND-IN: a small working replacement for the class of the hotfix package that the server
// publishes (HotUpdate.MODULE_CLASS), which can't be had here: the JVM can't load DEX code, so
// DexClassLoader finds this class through its parent loader. Applying it prints one line to the
// output, as the stand-in backend prints the login code.
package com.lansazo.app.hotfix

import android.content.Context
import android.os.Looper
import com.lansazo.app.core.UpdateModule

class HotfixModule : UpdateModule {
    override fun id() = "hotfix-prueba"

    override fun apply(context: Context) {
        appliedOnMain += Looper.myLooper() == Looper.getMainLooper()
        println("[stand-in] modulo ${id()} aplicado")
    }

    companion object {
        val appliedOnMain = mutableListOf<Boolean>()
    }
}
