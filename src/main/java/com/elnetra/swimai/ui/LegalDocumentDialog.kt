/*
 * Shows a dialog with either the privacy or the terms section of a legal-document bundle fetched
 * by a suspend loader, choosing the section by kind. A LaunchedEffect keyed on kind and a retry
 * counter runs the loader and writes the result into loaded, along with a status message. The
 * dialog body reads those two states and shows the status text until a document is available. When
 * the loader throws, failed is set, which shows a Retry button; that button bumps the counter and
 * restarts the effect.
 */
package com.elnetra.swimai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnetra.swimai.network.LegalDocument
import com.elnetra.swimai.network.LegalDocuments
import java.util.concurrent.CancellationException

@Composable
internal fun LegalDocumentDialog(
    kind: String,
    load: suspend () -> LegalDocuments?,
    language: AppLanguage,
    onDismiss: () -> Unit
) {
    // Keying on kind clears the bundle and status from the previous kind at once, instead of
    // showing them until the new load returns.
    var loaded by remember(kind) { mutableStateOf<LegalDocuments?>(null) }
    var status by remember(kind) { mutableStateOf(text(language, "正在加载…", "Loading…")) }
    // Incremented by the retry button to restart the load
    var retryToken by remember { mutableIntStateOf(0) }
    var failed by remember { mutableStateOf(false) }
    LaunchedEffect(kind, retryToken) {
        failed = false
        status = text(language, "正在加载…", "Loading…")
        try {
            // A null result is not treated as an error: failed stays false, so no Retry button
            // appears, only the unavailable message.
            loaded = load()
            if (loaded == null) {
                status = text(
                    language,
                    "当前语言的隐私政策和用户协议暂不可用。",
                    "The Privacy Policy and Terms of Service are unavailable in this language."
                )
            }
        } catch (error: Exception) {
            // Coroutine cancellation uses this exception type, so rethrowing it lets a key change
            // or leaving composition stop the load without showing the failure text.
            if (error is CancellationException) throw error
            failed = true
            status = text(
                language,
                "加载失败，请检查网络后重试。",
                "Couldn't load the document. Check your connection and try again."
            )
        }
    }
    // Any kind other than "privacy" selects the terms section.
    val activeDocument = if (kind == "privacy") loaded?.privacy else loaded?.terms
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = MaterialTheme.colorScheme.surface,
        title = { Text(activeDocument?.title ?: if (kind == "privacy") text(language, "隐私政策", "Privacy Policy") else text(language, "用户协议", "Terms of Service")) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Copying the value into a local lets the null check smart-cast it for the branch
                // below.
                val document = activeDocument
                if (document == null) {
                    Text(status)
                } else {
                    Text(text(language, "版本 ${document.version}", "Version ${document.version}"), fontSize = 12.sp)
                    document.paragraphs.forEach { paragraph ->
                        Text(paragraph, fontSize = 14.sp, lineHeight = 23.sp)
                    }
                    // These non-null assertions hold because activeDocument can only be non-null
                    // when loaded is non-null.
                    Text(loaded!!.operator, fontWeight = FontWeight.Medium)
                    Text(loaded!!.contactEmail, fontSize = 13.sp)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(text(language, "关闭", "Close")) } },
        dismissButton = {
            if (failed) {
                // Changing a key of the LaunchedEffect cancels and reruns it, and its first step
                // resets failed, which hides this button while the retry runs.
                TextButton(onClick = { retryToken += 1 }) {
                    Text(text(language, "重试", "Retry"))
                }
            }
        },
        tonalElevation = 0.dp
    )
}
