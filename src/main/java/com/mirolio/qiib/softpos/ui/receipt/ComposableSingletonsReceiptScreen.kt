/*
 * Holds reusable composable lambdas for the receipt screen: one loading block and several short
 * button labels. Keeping each in an object means every caller shares the same lambda instance.
 */
package com.mirolio.qiib.softpos.ui.receipt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** @suppress */
object ComposableSingletonsReceiptScreen {
    /**
     * Draws a 48dp spinner, a 16dp square gap, then a text line; which way they stack depends on
     * the caller's container.
     */
    internal val loadingContent: @Composable () -> Unit =
        {
            CircularProgressIndicator(
                Modifier.size(48.dp),
            )
            Spacer(
                Modifier.size(16.dp),
            )
            Text(
                "Loading receipt\u2026",
            )
        }
    /**
     * The labels take a RowScope receiver to match the content slot of Material 3 buttons, and
     * each draws fixed text.
     */
    internal val backButtonLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                "Back",
            )
        }
    internal val emailButtonLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                "Email",
            )
        }
    internal val smsButtonLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                "SMS",
            )
        }
    internal val sendButtonLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                "Send",
            )
        }
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                "Cancel",
            )
        }
}
