/*
 * An exception that can carry an optional numeric status and a machine-readable error code
 * alongside its message.
 */
package com.elnetra.swimai.network

class SwimApiException(
    message: String,
    val statusCode: Int? = null,
    val errorCode: String? = null,
) : Exception(message)
