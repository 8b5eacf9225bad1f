/*
 * Shows one centered column for the terminal's startup lifecycle and picks its content from the
 * current TerminalState. Every user action goes back to the caller through the callback
 * parameters. The screen keeps no state of its own except the activation code being typed, which
 * lives inside ActivationEntry. Moving between states depends only on the caller passing in a new
 * TerminalState. The private helpers give each state the same look: a tinted circular glyph, a
 * centered headline, a muted centered body, a full-width button and a square gap.
 */
package com.mirolio.qiib.softpos.ui.terminal

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mirolio.qiib.softpos.pos.TerminalState
import com.mirolio.qiib.softpos.ui.common.BrandWordmark
import com.mirolio.qiib.softpos.ui.common.GradientButton

@Composable
fun TerminalScreen(
    state: TerminalState,
    onRetry: () -> Unit,
    onOpenDevSettings: () -> Unit,
    onRequestPermission: () -> Unit,
    onActivate: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandWordmark()
        Spacer(40)
        // Each branch builds its own icon, text and buttons, and the shared wordmark and gap above
        // stay fixed for every state.
        when (state) {
            // The three busy states share one branch and differ only in the title, which the
            // nested when chooses; Initializing, and any other state reaching it, falls to the
            // else case.
            TerminalState.Initializing, TerminalState.Bootstrapping, TerminalState.Activating -> {
                CircularProgressIndicator(Modifier.size(48.dp))
                Spacer(16)
                Title(
                    when (state) {
                        TerminalState.Bootstrapping -> "Connecting terminal…"
                        TerminalState.Activating -> "Activating…"
                        else -> "Starting…"
                    }
                )
            }
            // Retry hands control back to the caller through onRetry, so it can check the setting
            // again after the user returns from Settings.
            TerminalState.DevOptionsEnabled -> {
                StatusIcon("!", MaterialTheme.colorScheme.tertiary)
                Title("Disable Developer Options")
                Body(
                    "The SoftPOS security layer treats Developer Options as a tamper signal " +
                        "and blocks card transactions.\n\nOpen Settings → Developer Options, " +
                        "turn it off, then retry."
                )
                Spacer(24)
                PrimaryButton("Open Developer Settings", onOpenDevSettings)
                Spacer(10)
                OutlinedButton(
                    onClick = onRetry,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    content = ComposableSingletonsTerminalScreen.retryButtonLabel,
                )
            }
            is TerminalState.PermissionRequired -> {
                // Granting the permission is left to onRequestPermission; this branch only shows
                // the prompt.
                StatusIcon("◎", MaterialTheme.colorScheme.primary)
                Title("Location permission needed")
                Body("Location is required by the payment kernel before any transaction can run.")
                Spacer(24)
                PrimaryButton("Grant permission", onRequestPermission)
            }
            // NeedsActivation and ActivationFailed share ActivationEntry; a failure changes only
            // the message, which embeds state.message, and turns the icon to the error color.
            TerminalState.NeedsActivation -> ActivationEntry(
                message = "Enter the one-time activation code Acmepay issued for this terminal.",
                onActivate = onActivate,
            )

            is TerminalState.ActivationFailed -> ActivationEntry(
                message = "Activation failed: ${state.message}\n\nCheck the code and try again.",
                error = true,
                onActivate = onActivate,
            )

            is TerminalState.Ready -> {
                StatusIcon("✓", MaterialTheme.colorScheme.primary)
                Title("Terminal ready")
                // Both identifiers come from state.terminal and are joined with a middle dot, for
                // example "Merchant M1 · Terminal T7".
                Body("Merchant ${state.terminal.acquirerMerchantId} · Terminal ${state.terminal.acquirerTerminalId}")
            }
            is TerminalState.Failed -> {
                StatusIcon("✗", MaterialTheme.colorScheme.error)
                Title("Terminal error")
                Body(state.message)
                Spacer(24)
                PrimaryButton("Retry", onRetry)
            }
        }
    }
}

/**
 * Draws the code entry for both activation states and passes the trimmed code to onActivate; it
 * also offers a support e-mail shortcut.
 */
@Composable
private fun ActivationEntry(message: String, error: Boolean = false, onActivate: (String) -> Unit) {
    // The typed code lasts only while this entry stays composed, so any state that shows another
    // branch drops it, and coming back starts with an empty field.
    var code by remember { mutableStateOf("") }
    StatusIcon("⌗", if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
    Title("Activate terminal")
    Body(message)
    Spacer(20)
    OutlinedTextField(
        value = code,
        onValueChange = { code = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Activation code") },
        placeholder = { Text("Code") },
        leadingIcon = { Text("⌗") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
    )
    Spacer(16)
    // The button stays disabled while the field is blank, so whitespace-only input is never sent.
    // The click trims the code, so "  ab12 " is sent as "ab12"; the capitalization option is only
    // a keyboard hint, so lowercase text can still arrive.
    GradientButton(
        text = "Activate",
        onClick = { onActivate(code.trim()) },
        modifier = Modifier.fillMaxWidth(),
        enabled = code.isNotBlank(),
    )
    Spacer(8)
    // The context is read here during composition because the onClick lambda is not composable and
    // cannot read LocalContext itself.
    val context = LocalContext.current
    TextButton(
        onClick = {
            // Failures (e.g. no e-mail app installed) are ignored.
            runCatching {
                // ACTION_SENDTO with a mailto URI limits the chooser to e-mail apps. With none
                // installed, startActivity throws, and runCatching catches it.
                val intent = Intent(
                    Intent.ACTION_SENDTO,
                    Uri.parse("mailto:support@acmepay.example"),
                )
                context.startActivity(intent)
            }
        },
        content = ComposableSingletonsTerminalScreen.supportButtonLabel,
    )
}

/**
 * Fills the width and keeps GradientButton's defaults for its other parameters.
 */
@Composable private fun PrimaryButton(text: String, onClick: () -> Unit) =
    GradientButton(text, onClick, Modifier.fillMaxWidth())

@Composable
private fun StatusIcon(glyph: String, color: Color) {
    // The disc uses the glyph's own color at 12% alpha, so the background tint always matches the
    // state's accent color.
    Surface(
        modifier = Modifier.size(72.dp),
        shape = CircleShape,
        color = color.copy(alpha = 0.12f),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(glyph, color = color, fontSize = 36.sp)
        }
    }
    // The trailing gap is built in, so callers place the Title right after StatusIcon.
    Spacer(16)
}

@Composable
private fun Title(text: String) = Text(
    text,
    style = MaterialTheme.typography.headlineSmall,
    textAlign = TextAlign.Center,
)

/**
 * The top padding of 8dp separates the body from the Title above it.
 */
@Composable
private fun Body(text: String) = Text(
    text,
    modifier = Modifier.padding(top = 8.dp),
    style = MaterialTheme.typography.bodyMedium,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    textAlign = TextAlign.Center,
)

/**
 * This helper shadows the foundation Spacer inside this file, so the fully qualified name is
 * needed to avoid calling itself. The Int is used as dp for both width and height.
 */
@Composable
private fun Spacer(dp: Int) = androidx.compose.foundation.layout.Spacer(Modifier.size(dp.dp))
