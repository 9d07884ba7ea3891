package com.elnetra.swimai.ui

import android.content.Context

/**
 * Holds the given context; arguments are the title first, then the text.
 */
private fun shareSummaryAction(context: Context): (String, String) -> Unit = { title, text ->
    context.shareTrainingSummary(title, text)
}
