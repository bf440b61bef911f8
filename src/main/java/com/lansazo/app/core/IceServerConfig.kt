package com.lansazo.app.core

/**
 * Configuracion de un servidor ICE.
 */
data class IceServerConfig(
    val url: String,
    val username: String = "",
    val credential: String = "",
)
