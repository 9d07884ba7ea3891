/*
 * One legal text: a title, a version string and its body as ordered paragraphs.
 */
package com.elnetra.swimai.network

data class LegalDocument(
    val title: String,
    val version: String,
    val paragraphs: List<String>,
)
