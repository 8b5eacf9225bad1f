/*
 * Builds a light and a dark Material 3 colour scheme from the brand palette and applies one of
 * them through QiibTheme. The caller picks the scheme with darkTheme, which is not read from the
 * system setting. QiibTheme also tints the status bar to match, then wraps the content in
 * MaterialTheme with the shared Typography.
 */
package com.mirolio.qiib.softpos.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * The error role uses DeclineRed, so error states and declined results share one colour.
 */
private val LightColors = lightColorScheme(
    primary = QiibRed,
    onPrimary = Color.White,
    primaryContainer = RedContainer,
    onPrimaryContainer = OnRedContainer,

    secondary = QiibBurgundy,
    onSecondary = Color.White,
    secondaryContainer = BurgundyContainer,
    onSecondaryContainer = OnBurgundyContainer,

    tertiary = QiibGraphite,
    onTertiary = Color.White,
    tertiaryContainer = GraphiteContainer,
    onTertiaryContainer = OnGraphiteContainer,

    background = BackgroundLight,
    onBackground = OnSurfaceLight,
    surface = SurfaceLight,
    onSurface = OnSurfaceLight,
    surfaceVariant = SurfaceVariantLight,
    onSurfaceVariant = OnSurfaceVariantLight,

    error = DeclineRed,
    onError = Color.White,
    outline = OutlineLight,
)

/**
 * Roles not set here, such as the secondary and tertiary containers, keep darkColorScheme's
 * defaults.
 */
private val DarkColors = darkColorScheme(
    primary = RedDarkScheme,
    onPrimary = Color(0xFF5F0715),
    primaryContainer = QiibRedDark,
    onPrimaryContainer = RedContainer,

    secondary = BurgundyDarkScheme,
    onSecondary = Color(0xFF5F0715),

    tertiary = Color(0xFFD8C6C8),

    background = BackgroundDark,
    onBackground = Color(0xFFEDE0E1),
    surface = SurfaceDark,
    onSurface = Color(0xFFEDE0E1),
    surfaceVariant = Color(0xFF524345),
    onSurfaceVariant = Color(0xFFD7C1C3),

    error = Color(0xFFFFB4AB),
    outline = Color(0xFFA08D8F),
)

@Composable
fun QiibTheme(darkTheme: Boolean = false, content: @Composable () -> Unit) {
    val colors = if (darkTheme) DarkColors else LightColors

    val view = LocalView.current
    // The editor preview has no Activity window, so the window changes are skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar follows a switch of
        // scheme.
        SideEffect {
            // Tint the status bar with the primary color: light icons on the light scheme's deep
            // red, dark icons on the dark scheme's light pink.
            val window = (view.context as Activity).window
            window.statusBarColor = colors.primary.toArgb()
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = darkTheme
        }
    }

    MaterialTheme(
        colorScheme = colors,
        typography = Typography,
        content = content
    )
}
