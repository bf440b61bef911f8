package com.lansazo.app.core

import android.content.Context

/**
 * Contrato de un modulo de actualizacion, identificado por [id] y aplicado via [apply].
 */
interface UpdateModule {
    /**
     * Identificador del modulo.
     */
    fun id(): String

    /**
     * Aplica el modulo. Recibe un [Context].
     */
    fun apply(context: Context)
}
