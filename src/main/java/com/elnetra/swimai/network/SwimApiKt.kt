/*
 * presentationError prefers a SwimApiException's errorCode and otherwise falls back to the
 * message, which may be null.
 */
@file:JvmName("SwimApiKt")

package com.elnetra.swimai.network

fun Throwable.presentationError(): String? = (this as? SwimApiException)?.errorCode ?: message
