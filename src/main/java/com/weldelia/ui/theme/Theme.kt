/*
 * Builds the app's Material 3 theme. It first picks a color scheme, then restyles the host window
 * as a side effect, and finally wraps the content in MaterialTheme with that scheme and the shared
 * Typography. The default arguments give the static dark scheme with dynamic color off.
 */
package com.weldelia.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val DarkColorScheme = darkColorScheme(
    primary = Primary,
    onPrimary = TextColor,
    secondary = Secondary,
    onSecondary = TextColor,
    background = Background,
    onBackground = TextColor,
    surface = DarkerBackground,
    onSurface = TextColor
)

/**
 * This uses the same values as DarkColorScheme, so passing darkTheme = false without dynamic color
 * gives the same colors.
 */
private val LightColorScheme = lightColorScheme(
    primary = Primary,
    onPrimary = TextColor,
    secondary = Secondary,
    onSecondary = TextColor,
    background = Background,
    onBackground = TextColor,
    surface = DarkerBackground,
    onSurface = TextColor
)

@Composable
fun WeldeliaTheme(
    darkTheme: Boolean = true,
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic color needs both the flag and API 31 or higher. For example, dynamicColor = true
        // on API 30 with darkTheme = true falls through to DarkColorScheme.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }
    
    val view = LocalView.current
    // This skips the window changes in layout preview, because the cast below needs a real
    // Activity.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so these window settings are applied
        // again on each recomposition of the theme.
        SideEffect {
            // The view's context must be the Activity itself, or this cast throws.
            val window = (view.context as Activity).window
            // 强制设置整个窗口背景为指定颜色
            window.decorView.setBackgroundColor(DarkerBackground.toArgb())
            // 设置状态栏为浅色图标
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
            // 确保内容延伸到系统窗口边缘
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
