package com.mirolio.qiib.softpos.ui.theme

import androidx.compose.ui.graphics.Color

// QiiB brand palette. Primary is a warm red, secondary a deep burgundy,
// third a graphite for neutral/support.
val QiibRed = Color(0xFFCC0D2C)           // Primary
val QiibRedDark = Color(0xFFA00A22)
val RedContainer = Color(0xFFFFD9DD)
val OnRedContainer = Color(0xFF3B0209)

// Red gradient stops (light → deep).
val GradRedLight = Color(0xFFE5314C)
/**
 * The same colours as QiibRed and QiibRedDark, so gradients blend into primary-coloured areas.
 */
val GradRed = QiibRed
val GradRedDeep = QiibRedDark

// Secondary — deep burgundy.
val QiibBurgundy = Color(0xFF8E1B2B)
val BurgundyContainer = Color(0xFFFAD9DD)
val OnBurgundyContainer = Color(0xFF3A0710)

// Third — graphite.
val QiibGraphite = Color(0xFF4A3F41)
val GraphiteContainer = Color(0xFFEFE1E2)
val OnGraphiteContainer = Color(0xFF1B1214)

val BackgroundLight = Color(0xFFFBF7F7)
val SurfaceLight = Color(0xFFFFFFFF)
val SurfaceVariantLight = Color(0xFFF0E4E5)
val OnSurfaceLight = Color(0xFF1F1416)
val OnSurfaceVariantLight = Color(0xFF574E4F)
val OutlineLight = Color(0xFF857A7B)

// Status colors for approved / declined results.
val SuccessGreen = Color(0xFF1B9E5A)
/**
 * Light scheme uses this as its error colour, so error text and declined results share one red.
 */
val DeclineRed = Color(0xFFC62828)

/**
 * Dark scheme primary: a light tint that reads on the dark surfaces below.
 */
val RedDarkScheme = Color(0xFFFFB3B9)
val BurgundyDarkScheme = Color(0xFFFFB3BC)

val BackgroundDark = Color(0xFF150E0F)
val SurfaceDark = Color(0xFF1D1617)
