package com.elnetra.swimai.ui

import android.util.Patterns
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.elnetra.swimai.network.LegalConsent
import com.elnetra.swimai.network.LegalDocuments
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

// Sign-in / registration dialog: form state, resend cooldown and legal-document loading.
@Composable
private fun NativeAccountDialog(
    isWorking: Boolean,
    error: String,
    onDismiss: () -> Unit,
    onAuthenticate: (String, String, Boolean, LegalConsent?, String?) -> Unit,
    requestCode: suspend (String) -> Unit,
    clearError: () -> Unit,
    loadLegal: suspend () -> LegalDocuments?,
    onReadLegal: (String) -> Unit,
    onRecover: () -> Unit,
    language: AppLanguage
) {
    var email by rememberSaveable { mutableStateOf("") }
    // Password, confirmation and code use plain remember and are lost on recreation. Email
    // survives.
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var cooldown by remember { mutableStateOf(0) }
    var codeSent by remember { mutableStateOf(false) }
    var codeNotice by remember { mutableStateOf<String?>(null) }
    var codeError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The dialog is locked while authenticating or while a code request is in flight.
    val busy = isWorking || codeSent
    // Keying on cooldown restarts this effect after every decrement, so a value of 60 ticks down
    // once per second and stops at 0 after about 60 seconds. It is not saveable, so recreation
    // resets it to 0.
    LaunchedEffect(cooldown) {
        if (cooldown > 0) {
            delay(1000)
            cooldown -= 1
        }
    }
    // Saved across recreation, so the effect above runs again with the restored value and reloads
    // the documents.
    var createAccount by rememberSaveable { mutableStateOf(false) }
    // 同意状态绑定账号创建会话本身，切换登录/注册时会被清除，需要再次主动勾选。
    var privacyAccepted by remember { mutableStateOf(false) }
    // 文档只在切换到注册时加载，登录界面不发起法律文档请求。
    // 加载失败时记录独立的错误状态。
    var legal by remember { mutableStateOf<LegalDocuments?>(null) }
    var legalError by remember { mutableStateOf<String?>(null) }
    // This also runs on first composition with createAccount false, so opening the dialog already
    // clears any prior error. Toggling mid-load cancels the running loadLegal call.
    LaunchedEffect(createAccount) {
        password = ""
        confirmation = ""
        code = ""
        codeNotice = null
        codeError = null
        clearError()
        // 切换登录/注册时同意状态一并清除。
        privacyAccepted = false
        // The fields are reset before this return so both directions of the toggle start from an
        // empty form. legal is only reset when entering registration.
        if (!createAccount) return@LaunchedEffect
        // Clearing first keeps documents from an earlier registration visit from being shown while
        // the new request runs.
        legal = null
        legalError = null
        try {
            legal = loadLegal()
            // A null result means no documents for this language. It gets its own message,
            // separate from a failed request.
            if (legal == null) {
                legalError = language.text("当前语言的隐私政策和用户协议暂不可用，暂不能注册。", "The Privacy Policy and Terms of Service are unavailable in this language, so registration is unavailable.")
            }
        } catch (cancelled: CancellationException) {
            // 协程取消时必须重抛，否则协作式取消失效。
            throw cancelled
        } catch (e: Exception) {
            legalError = language.text("文档加载失败，请切换后重试。", "Couldn't load the documents. Please try again.")
        }
    }
    // Trimming lets surrounding spaces pass validation.
    val emailValid = Patterns.EMAIL_ADDRESS.matcher(
        email.trim()
    ).matches()
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            ConfirmButton(
                busy = busy,
                emailValid = emailValid,
                onAuthenticate = onAuthenticate,
                email = email,
                createAccount = createAccount,
                password = password,
                confirmation = confirmation,
                code = code,
                privacyAccepted = privacyAccepted,
                legal = legal,
                language = language
            )
        },
        dismissButton = {
            TextButton(
                onClick = {
                    createAccount = !createAccount
                },
                enabled = !busy,
                modifier = Modifier.height(46.dp)
            ) {
                ToggleContent(
                    language = language,
                    createAccount = createAccount
                )
            }
        },
        title = {
            DialogTitle(
                language = language,
                createAccount = createAccount
            )
        },
        text = {
            DialogText(
                language = language,
                busy = busy,
                email = email,
                clearError = clearError,
                emailValid = emailValid,
                scope = scope,
                requestCode = requestCode,
                onRecover = onRecover,
                isWorking = isWorking,
                error = error,
                code = code,
                codeNotice = codeNotice,
                codeError = codeError,
                createAccount = createAccount,
                password = password,
                confirmation = confirmation,
                privacyAccepted = privacyAccepted,
                legal = legal,
                cooldown = cooldown,
                codeSent = codeSent,
                onReadLegal = onReadLegal,
                legalError = legalError
            )
        },
        shape = RoundedCornerShape(28.dp),
        containerColor = Color(0xFFFAFCFE),
        titleContentColor = Color(0xFF17233F),
        textContentColor = Color(0xFF5E6B7C),
        tonalElevation = 0.dp
    )
}
