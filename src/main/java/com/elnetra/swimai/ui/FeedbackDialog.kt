/*
 * A Compose dialog for sending a feedback message and reading earlier submissions, backed by
 * suspend calls on SwimViewModel. When it opens it asks whether feedback is available. That
 * tri-state answer, the receipt from a submit and the loaded history together choose the body and
 * the buttons, in that order: receipt, then history, then availability. Every later network action
 * goes through one local helper that allows a single request at a time, clears the old error and
 * turns failures into localized text. While a request runs, the dialog cannot be closed.
 */
package com.elnetra.swimai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnetra.swimai.network.FeedbackReceipt
import com.elnetra.swimai.network.presentationError

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun FeedbackDialog(
    viewModel: SwimViewModel,
    language: AppLanguage,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // True while a request started by perform is running; it disables the inputs and buttons and
    // blocks dismissal.
    val busy = remember { mutableStateOf(false) }
    // Null means unknown, either still loading or the first check failed; true shows the form,
    // false shows the unavailable notice.
    val available = remember { mutableStateOf<Boolean?>(null) }
    val message = remember { mutableStateOf("") }
    // Sent with each submit. A new value is made on every edit, so retrying unchanged text after a
    // failure sends the same ID again.
    val requestId = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val receipt = remember { mutableStateOf<FeedbackReceipt?>(null) }
    val history = remember { mutableStateOf<List<FeedbackReceipt>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // The Unit key runs this once while the dialog stays in composition, and the effect is
    // cancelled when the dialog leaves.
    LaunchedEffect(Unit) {
        try {
            available.value = viewModel.feedbackAvailable()
        } catch (caught: Exception) {
            // Cancellation is rethrown so that closing the dialog mid-check does not show a
            // connection error.
            if (caught is CancellationException) throw caught
            // available stays null here, which is the state the Retry button checks for.
            error.value = text(language, "暂时无法连接服务。", "Couldn't connect to the service.")
        }
    }

    // sending only picks the fallback wording, submit versus load. work runs in the composition's
    // scope and writes its result into the state above.
    fun perform(sending: Boolean = false, work: suspend () -> Unit) {
        // busy is set synchronously before launching, so a second tap in the same frame returns
        // here and starts no duplicate request.
        if (busy.value) return
        busy.value = true
        error.value = null
        scope.launch {
            try {
                work()
            } catch (caught: Exception) {
                if (caught is CancellationException) throw caught
                // presentationError supplies the detail, and userFacingError falls back to the
                // given Chinese or English text.
                error.value = userFacingError(
                    language,
                    caught.presentationError(),
                    if (sending) "暂时无法发送反馈，请重试。" else "暂时无法读取反馈，请重试。",
                    if (sending) "Couldn't send your feedback. Try again." else "Couldn't load your feedback. Try again.",
                )
            } finally {
                // Runs on success, failure and cancellation alike, so the buttons never stay
                // disabled after a request ends.
                busy.value = false
            }
        }
    }

    // Outside taps and back presses close the dialog only when no request is in flight.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shape = RoundedCornerShape(28.dp),
        title = {
            Text(
                text = if (history.value != null) text(language, "我的反馈", "My feedback")
                else text(language, "问题反馈", "Feedback"),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val submitted = receipt.value
                val messages = history.value
                // Only the first true branch shows. If the first check failed, available is null
                // and error is set, so no branch matches and only the error text below appears.
                when {
                    submitted != null -> {
                        Text(text(language, "反馈已收到", "Feedback received"), fontWeight = FontWeight.Bold)
                        Text(text(language, "编号：${submitted.id}", "ID: ${submitted.id}"), fontSize = 13.sp)
                        Text(
                            text(
                                language,
                                "可在“我的反馈”查看后续回复。",
                                "View replies in My feedback.",
                            ),
                            fontSize = 14.sp,
                        )
                    }
                    messages != null -> {
                        // An empty list shows the placeholder, and the loop below then adds
                        // nothing.
                        if (messages.isEmpty()) Text(text(language, "暂无反馈", "No feedback yet"))
                        // Only the status "replied" is labelled as replied. Any other status
                        // string is shown as received.
                        messages.forEach { item ->
                            Text(
                                text(
                                    language,
                                    if (item.status == "replied") "已回复" else "已收到",
                                    if (item.status == "replied") "Replied" else "Received",
                                ),
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(item.message, fontSize = 14.sp)
                            // The reply line appears only when the item has a response.
                            item.response?.let { Text(text(language, "回复：$it", "Reply: $it"), fontSize = 14.sp) }
                            Text(
                                text(language, "编号：${item.id}", "ID: ${item.id}"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.sp,
                            )
                            HorizontalDivider()
                        }
                    }
                    available.value == true -> {
                        // onValueChange keeps at most 2000 characters, which enforces the upper
                        // limit, and it makes a new request ID on every change.
                        OutlinedTextField(
                            value = message.value,
                            onValueChange = {
                                message.value = it.take(2000)
                                requestId.value = UUID.randomUUID().toString()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value,
                            label = { Text(text(language, "遇到了什么问题？", "What happened?")) },
                            minLines = 4,
                            maxLines = 8,
                        )
                        Text(
                            text(language, "请填写 5–2,000 个字符。", "Use 5–2,000 characters."),
                            fontSize = 13.sp,
                        )
                        Text(
                            text(
                                language,
                                "反馈将关联当前账号，并包含填写内容和 App 版本，不会自动附带训练或健康数据。请勿填写密码或验证码。",
                                "Feedback is linked to your account and includes your message and app version. No workout or health data is attached automatically. Do not include passwords or verification codes.",
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                        )
                    }
                    available.value == false -> {
                        Text(
                            text(
                                language,
                                "反馈服务暂未开放。",
                                "Feedback is not available yet.",
                            ),
                            fontSize = 14.sp,
                        )
                    }
                    // The spinner shows only while the availability check is pending with no
                    // error.
                    error.value == null -> CircularProgressIndicator(Modifier.size(24.dp))
                }
                // Shown under whichever body is active, so a failed refresh keeps the current
                // content visible.
                error.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            when {
                // Clearing receipt before loading lets the history view replace the receipt. Until
                // the list arrives, the body falls back to the availability branch.
                receipt.value != null || history.value != null -> TextButton(
                    enabled = !busy.value,
                    onClick = {
                        receipt.value = null
                        perform { history.value = viewModel.listFeedback() }
                    },
                ) { Text(text(language, "刷新反馈", "Refresh")) }
                // The lower limit is checked after trimming. For example, "  hi  " trims to 2
                // characters, so the button stays disabled.
                available.value == true -> Button(
                    enabled = !busy.value && message.value.trim().length >= 5,
                    onClick = {
                        perform(sending = true) {
                            // The message is cleared only after a receipt comes back. On failure
                            // the text and its request ID stay in place for another try.
                            receipt.value = viewModel.submitFeedback(requestId.value, message.value.trim())
                            message.value = ""
                        }
                    },
                ) { Text(text(language, if (busy.value) "提交中…" else "提交反馈", if (busy.value) "Submitting…" else "Submit feedback")) }
                // Shown only when the first availability check failed. A success stores the
                // answer, and the when above then switches to the form.
                available.value == null && error.value != null -> TextButton(
                    enabled = !busy.value,
                    onClick = { perform { available.value = viewModel.feedbackAvailable() } },
                ) { Text(text(language, "重试", "Retry")) }
            }
        },
        dismissButton = {
            Row {
                // History can be opened only from the compose form. After that, the Refresh button
                // replaces this entry point.
                if (available.value == true && receipt.value == null && history.value == null) {
                    TextButton(
                        enabled = !busy.value,
                        onClick = { perform { history.value = viewModel.listFeedback() } },
                    ) { Text(text(language, "我的反馈", "My feedback")) }
                }
                // Calls onDismiss directly. It is disabled while busy, like the outside-tap
                // dismissal.
                TextButton(enabled = !busy.value, onClick = onDismiss) {
                    Text(text(language, "关闭", "Close"))
                }
            }
        },
    )
}
