/*
 * Record of one feedback message with its status, creation time and a nullable response.
 */
package com.elnetra.swimai.network

data class FeedbackReceipt(
    val id: String,
    val message: String,
    val status: String,
    val createdAt: Long,
    val response: String?,
)
