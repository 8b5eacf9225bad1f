/*
 * Holds the history screen's composable lambdas as object properties, so each is created once and
 * the same instance is reused on every composition. Lambdas with a RowScope receiver have the
 * shape of button content, and the rest take no receiver.
 */
package com.mirolio.qiib.softpos.ui.history

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mirolio.qiib.softpos.ui.theme.SuccessGreen

/** Shared, non-capturing composable lambdas used by the history screen. */
internal object ComposableSingletonsHistoryScreen {
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Search by transaction ID, RRN, or card")
    }

    /**
     * A null contentDescription makes accessibility services treat the icon as decorative.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, contentDescription = null)
    }

    /**
     * The RowScope receiver lets this be passed directly as a button's content lambda.
     */
    internal val voidButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Void")
    }

    internal val reversalButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Reversal")
    }

    internal val backButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    internal val dialogCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Shows the same text as backButtonLabel but is kept as a separate instance.
     */
    internal val resultBackButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    internal val approvedIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // Sized to 52 dp and tinted SuccessGreen. The surrounding Box centers the icon in
            // whatever space the caller gives it.
            Icon(
                Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(52.dp),
                tint = SuccessGreen,
            )
        }
    }

    internal val tapCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
