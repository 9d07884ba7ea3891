/*
 * Keeps fixed Compose content for the main screens as vals of one object, so each lambda is built
 * once when the object initializes and every read returns that same instance. The receiver type of
 * each val sets where it can run: the LazyItemScope vals run as lazy list items, the RowScope vals
 * run inside a row, and the rest take no receiver.
 */
package com.elnetra.swimai.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMainScreens {
    val `lambda-1`: @Composable () -> Unit =
        { Text("训练记录") }

    /**
     * This item's card text tells the user that no workouts exist yet.
     */
    val `lambda-2`: @Composable LazyItemScope.() -> Unit =
        { InfoCard(
				title = "暂无训练",
				body =
				"完成 Apple Watch 同步后，训练会显示在这里。",
			) }

    val `lambda-3`: @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.height(12.dp)) }

    val `lambda-4`: @Composable () -> Unit =
        { Text("训练趋势") }

    val `lambda-5`: @Composable () -> Unit =
        { Text("个人中心") }

    /**
     * The card text says that local samples leave out route coordinates, device identifiers and
     * full raw heart-rate series.
     */
    val `lambda-6`: @Composable LazyItemScope.() -> Unit =
        { InfoCard(
				title = "数据与隐私",
				body = "本地样本不含路线坐标、设备标识或完整心率原始序列。导出、删除和云端备份将在数据存储层接入后开放。",
			) }

    val `lambda-7`: @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.height(12.dp)) }

    val `lambda-8`: @Composable () -> Unit =
        { Text("邮箱") }

    val `lambda-9`: @Composable () -> Unit =
        { Text("密码") }

    val `lambda-10`: @Composable RowScope.() -> Unit =
        { Text("登录") }

    val `lambda-11`: @Composable RowScope.() -> Unit =
        { Text("创建账号") }

    val `lambda-12`: @Composable RowScope.() -> Unit =
        { Text("生成配对码") }

    val `lambda-13`: @Composable RowScope.() -> Unit =
        { Text("退出") }
}
