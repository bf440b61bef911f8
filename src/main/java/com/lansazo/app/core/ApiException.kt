package com.lansazo.app.core

/** Error raised by API calls; [status] defaults to 0. */
class ApiException(message: String, val status: Int = 0) : Exception(message)
