package com.elnetra.swimai.ui

import androidx.compose.runtime.State
import com.elnetra.swimai.network.LegalDocuments

/**
 * Reads the language when called, so documents match the current choice.
 */
private suspend fun fetchLegalDocuments(viewModel: SwimViewModel, language: State<AppLanguage>): LegalDocuments {
    return viewModel.legalDocuments(language.value)
}
