/*
 * Wraps content in a Material 3 theme that always uses one fixed dark color scheme. There is no
 * light scheme and no check of the system setting, so every screen under SwimAiTheme renders dark.
 */
package com.elnetra.swimai.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val DarkColors = darkColorScheme(
    primary = Color(0xFFAFC8F0),
    onPrimary = Color(0xFF163152),
    secondary = Color(0xFF43ECDB),
    onSecondary = Color(0xFF003732),
    background = Color(0xFF081425),
    onBackground = Color(0xFFD8E3FB),
    surface = Color(0xFF111C2D),
    onSurface = Color(0xFFD8E3FB),
    surfaceVariant = Color(0xFF2A3548),
    onSurfaceVariant = Color(0xFFC4C6CF),
)

@Composable
fun SwimAiTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColors, content = content)
}
