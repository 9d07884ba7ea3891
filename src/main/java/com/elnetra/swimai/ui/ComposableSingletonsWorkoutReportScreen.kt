/*
 * Holds fixed Compose content for the workout report screen as vals of one object, so each lambda
 * is created once when the object initializes and is reused on every read. The vals typed RowScope
 * run inside a row, the LazyItemScope vals run as items of a lazy list, and the rest take no
 * receiver.
 */
package com.elnetra.swimai.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsWorkoutReportScreen {
    val `lambda-1`: @Composable () -> Unit =
        { Text("训练复盘") }

    val `lambda-2`: @Composable RowScope.() -> Unit =
        { Text("返回") }

    val `lambda-3`: @Composable LazyItemScope.() -> Unit =
        { SourceNotice() }

    /**
     * The spacers differ only in height: this one is 20 dp, while lambda-11 and lambda-14 are 16
     * dp. Using the wrong val changes the gap.
     */
    val `lambda-4`: @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.height(20.dp)) }

    val `lambda-5`: @Composable RowScope.() -> Unit =
        { Text("关闭") }

    val `lambda-6`: @Composable () -> Unit =
        { Text("数据完整度") }

    val `lambda-7`: @Composable RowScope.() -> Unit =
        { Text("查看") }

    val `lambda-8`: @Composable LazyItemScope.() -> Unit =
        { Text(text = "逐趟表现", modifier = Modifier.padding(top = 10.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall) }

    /**
     * This caption for the per-length section says that each row maps to one length of the raw
     * export.
     */
    val `lambda-9`: @Composable LazyItemScope.() -> Unit =
        { Text(text = "每一行对应原始导出的一趟。点击可查看计算口径。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }

    /**
     * The item text says that this workout has no usable per-length data.
     */
    val `lambda-10`: @Composable LazyItemScope.() -> Unit =
        { ReportMessage("本次训练没有可用的分趟数据。") }

    val `lambda-11`: @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.height(16.dp)) }

    val `lambda-12`: @Composable RowScope.() -> Unit =
        { Text("关闭") }

    val `lambda-13`: @Composable LazyItemScope.() -> Unit =
        { Text(text = "指标图表", modifier = Modifier.padding(top = 10.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall) }

    val `lambda-14`: @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.height(16.dp)) }
}
