package com.elnetra.swimai.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnetra.swimai.R
import com.elnetra.swimai.network.LegalDocuments

/**
 * Returns the current value; a read during composition subscribes the caller to later changes.
 */
private fun nativeAccountDialog_lambda_1(state: MutableState<String>): String {
    return state.value
}

private fun nativeAccountDialog_lambda_4(state: MutableState<String>): String {
    return state.value
}

private fun nativeAccountDialog_lambda_7(state: MutableState<String>): String {
    return state.value
}

private fun nativeAccountDialog_lambda_10(state: MutableState<String>): String {
    return state.value
}

private fun nativeAccountDialog_lambda_13(state: MutableState<Int>): Int {
    return state.value
}

private fun nativeAccountDialog_lambda_14(
    state: MutableState<Int>,
    value: Int,
) {
    // Writing value makes composables that read this state recompose.
    state.value = value
}

private fun nativeAccountDialog_lambda_16(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun nativeAccountDialog_lambda_17(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun nativeAccountDialog_lambda_19(state: MutableState<String>): String {
    return state.value
}

private fun nativeAccountDialog_lambda_22(state: MutableState<String>): String {
    return state.value
}

private fun nativeAccountDialog_lambda_26(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun nativeAccountDialog_lambda_27(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun nativeAccountDialog_lambda_29(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun nativeAccountDialog_lambda_30(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * The value may be null, so callers must handle that case.
 */
private fun nativeAccountDialog_lambda_32(state: MutableState<LegalDocuments?>): LegalDocuments? {
    return state.value
}

private fun nativeAccountDialog_lambda_35(state: MutableState<String?>): String? {
    return state.value
}

// Dialog header: logo plus a title that depends on whether the user is creating an account.
@Composable
private fun nativeAccountDialog_lambda_41(
    language: AppLanguage,
    isRegistering: MutableState<Boolean>,
) {
    // With two children, spacedBy leaves one 5 dp gap, between the logo and the title.
    Column(
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // 174 by 58 dp keeps the logo at a 3:1 ratio (174 / 58 = 3).
        Image(
            painter = painterResource(R.drawable.swimiyo_logo),
            contentDescription = "Swimiyo",
            modifier = Modifier
                .width(174.dp)
                .height(58.dp)
        )
        // Reading the state here, during composition, makes the title recompose whenever
        // registration mode is switched.
        val registering = nativeAccountDialog_lambda_26(isRegistering)
        // Both the Chinese and English titles for the current mode go to text together with the
        // language.
        Text(
            text = text(
                language,
                if (registering) "创建账号" else "登录 Swimiyo",
                if (registering) "Create account" else "Sign in to Swimiyo",
            ),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
