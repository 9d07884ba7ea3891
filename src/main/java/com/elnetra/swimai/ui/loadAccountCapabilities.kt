/*
 * Adapts three Compose states into the setter lambdas loadCapabilities expects. The loading flag,
 * error text and capabilities are written into those states.
 */
package com.elnetra.swimai.ui

import androidx.compose.runtime.MutableState
import com.elnetra.swimai.network.AccountSecurityCapabilities

internal suspend fun loadAccountCapabilities(
    model: SwimViewModel,
    language: AppLanguage,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    capabilities: MutableState<AccountSecurityCapabilities?>
) {
    loadCapabilities(model, language, { loading.value = it }, { error.value = it }, { capabilities.value = it })
}
