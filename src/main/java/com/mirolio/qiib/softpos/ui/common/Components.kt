/*
 * Shared Compose pieces for the terminal screens: a scaffold whose primary-coloured top bar shows
 * back and close buttons only when their callbacks are given, a red gradient brush, a primary
 * button painted with that brush, a pulsing contactless prompt, and the app-name wordmark. None of
 * them keeps state except the pulse's infinite animation. Colours are read from MaterialTheme at
 * composition, so they follow whatever theme encloses them.
 */
package com.mirolio.qiib.softpos.ui.common

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Contactless
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mirolio.qiib.softpos.R
import com.mirolio.qiib.softpos.ui.theme.GradRed
import com.mirolio.qiib.softpos.ui.theme.GradRedDeep
import com.mirolio.qiib.softpos.ui.theme.GradRedLight

/** A screen with the brand top bar: the title, a back arrow for [onBack], a close button for [onClose]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PosScaffold(
    title: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    content: @Composable (PaddingValues) -> Unit,
) {
    // Read once so that the title, the navigation icon and the action icon all use the same
    // on-primary colour, which contrasts with the primary container.
    val onPrimary = MaterialTheme.colorScheme.onPrimary
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    if (onBack != null) {
                        // A null onBack leaves the navigation slot empty. No disabled arrow is
                        // shown in its place.
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                    }
                },
                actions = {
                    if (onClose != null) {
                        // A null onClose likewise leaves the actions slot empty. With both
                        // callbacks at their null defaults, the bar shows only the title.
                        IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Close") }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = onPrimary,
                    navigationIconContentColor = onPrimary,
                    actionIconContentColor = onPrimary,
                ),
            )
        },
        content = content,
    )
}

/** The brand's red gradient, light to deep. */
fun brandGradient(): Brush = Brush.linearGradient(listOf(GradRedLight, GradRed, GradRedDeep))

/** The primary button: white text on [brandGradient], grey when disabled. */
@Composable
fun GradientButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // The Button is transparent and has zero content padding, so the inner Box can fill the whole
    // 56 dp height. The Button's rounded 16 dp shape clips that Box, which gives the gradient its
    // rounded corners.
    Button(
        onClick = onClick,
        modifier = modifier.height(56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = Color.White,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
        contentPadding = PaddingValues(),
    ) {
        // The background depends on enabled: the gradient when enabled, a flat surfaceVariant when
        // not. The disabled content colour onSurfaceVariant set above is then drawn on that
        // surfaceVariant.
        Box(
            Modifier.fillMaxSize().background(if (enabled) brandGradient() else SolidColor(MaterialTheme.colorScheme.surfaceVariant)),
            contentAlignment = Alignment.Center,
        ) {
            Text(text, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
        }
    }
}

/** "Tap a card here": the contactless sign in a pulsing disc. */
@Composable
fun NfcPulse() {
    // The scale runs from 0.85 to 1.15 over 900 ms and then back in reverse. One grow-and-shrink
    // cycle therefore lasts 1.8 s, and it repeats for as long as NfcPulse stays composed.
    val pulse by rememberInfiniteTransition(label = "nfc").animateFloat(
        initialValue = 0.85f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "pulse",
    )
    // Scaling in graphicsLayer changes only the drawing, not the layout. The 140 dp box still
    // bounds the 120 dp disc at its peak, since 120 × 1.15 = 138 dp.
    Box(Modifier.size(140.dp), contentAlignment = Alignment.Center) {
        Surface(
            modifier = Modifier.size(120.dp).graphicsLayer { scaleX = pulse; scaleY = pulse },
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
        ) {}
        // The icon is drawn after the disc, so it sits on top of it, and it does not scale with
        // the pulse.
        Icon(Icons.Filled.Contactless, contentDescription = "Tap card here", tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(64.dp))
    }
}

/** The app's name as a wordmark. */
@Composable
fun BrandWordmark() {
    // The text comes from the app_name string resource, so the wordmark follows any localisation
    // of that string.
    Text(
        stringResource(R.string.app_name),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 28.sp,
        fontWeight = FontWeight.ExtraBold,
    )
}
