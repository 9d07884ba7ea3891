package com.elnetra.swimai.ui

import androidx.compose.runtime.State

/**
 * Reads the language when called, so the current choice is sent.
 */
private suspend fun sendRegistrationCode(viewModel: SwimViewModel, language: State<AppLanguage>, email: String) {
    viewModel.requestRegistrationCode(email, language.value)
}
