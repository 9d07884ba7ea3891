package com.elnetra.swimai.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// The report's note on where its figures come from.
@Composable
internal fun SourceNotice() {
    Text(
        "数据来自 Apple Watch 导出的分趟记录，仅供训练复盘参考。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

// One line of report text.
@Composable
internal fun ReportMessage(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium)
}
