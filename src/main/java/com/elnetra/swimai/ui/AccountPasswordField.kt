/*
 * Counts password length in Unicode code points, checks it against a 6 to 128 range, and renders a
 * Compose password field with a show/hide toggle. The length helpers give a yes/no check and a
 * localized error message, and that message can be passed to AccountPasswordField as errorText to
 * set its supporting text and error styling.
 */
package com.elnetra.swimai.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Counts code points, not UTF-16 chars, so a surrogate-pair emoji counts once: "a😀" has length 3
 * but yields 2.
 */
internal fun passwordCharacters(value: String): Int = value.codePointCount(0, value.length)

internal fun validNewPasswordLength(value: String): Boolean {
    val count = passwordCharacters(value)
    // The bounds are inclusive, so 6 and 128 pass and 5 and 129 fail; an empty string fails here.
    return count in 6..128
}

/**
 * Returns null for empty input so a blank field shows no error, unlike validNewPasswordLength,
 * which rejects it.
 */
internal fun newPasswordLengthError(value: String, language: AppLanguage): String? = when {
    value.isEmpty() -> null
    passwordCharacters(value) < 6 ->
        text(language, "密码至少需要 6 个字符", "Use at least 6 characters")
    passwordCharacters(value) > 128 ->
        text(language, "密码不能超过 128 个字符", "Use no more than 128 characters")
    else -> null
}

@Composable
internal fun AccountPasswordField(
    label: String,
    value: String,
    enabled: Boolean,
    language: AppLanguage,
    errorText: String? = null,
    onValueChange: (String) -> Unit,
) {
    // Visibility is remembered per field instance, starts hidden, and is not reset when value
    // changes.
    var visible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        trailingIcon = {
            TextButton(onClick = { visible = !visible }, enabled = enabled) {
                Text(
                    if (visible) {
                        text(language, "隐藏", "Hide")
                    } else {
                        text(language, "显示", "Show")
                    },
                )
            }
        },
        supportingText = errorText?.let { message -> { Text(message) } },
        isError = errorText != null,
        visualTransformation = if (visible) {
            VisualTransformation.None
        } else {
            PasswordVisualTransformation()
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
}
