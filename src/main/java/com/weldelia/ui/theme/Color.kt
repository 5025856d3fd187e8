package com.weldelia.ui.theme

import androidx.compose.ui.graphics.Color

val Primary = Color(0xFFFF3E00)
val Secondary = Color(0xFFCC2E00)
val Background = Color(0xFF1F1F1F)
/**
 * Also the surface in both schemes and the window background set by the theme, so it shows on
 * every screen.
 */
val DarkerBackground = Color(0xFF121212)
val TextColor = Color(0xFFF1F1F1)
val BorderColor = Color(0x4DFF3E00) // Primary at 30% alpha

// Surface colors for cards and containers
val SurfaceLight = Color(0x0DFFFFFF) // 5% white
val SurfaceMedium = Color(0x1AFFFFFF) // 10% white

// Material Design颜色值
val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)
