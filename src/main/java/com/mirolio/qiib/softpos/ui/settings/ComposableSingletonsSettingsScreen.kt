/*
 * Holds composable lambdas, created once as object fields, that render the text of a
 * deactivate-terminal confirmation: title, warning body and two buttons. The ones with a RowScope
 * receiver fit button content slots.
 */
package com.mirolio.qiib.softpos.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsSettingsScreen {
    /**
     * Warning body that tells the user the stored activation is cleared and a new code is needed.
     */
    @JvmField
    val deactivateDialogText: @Composable () -> Unit = @Composable {
        Text("This clears the stored activation. You'll need a new one-time code from ExamplePay to use the terminal again.")
    }

    /**
     * Error color marks this as the destructive choice.
     */
    @JvmField
    val deactivateConfirmLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Deactivate",
            color = MaterialTheme.colorScheme.error,
        )
    }

    @JvmField
    val deactivateDialogTitle: @Composable () -> Unit = @Composable {
        Text("Deactivate terminal?")
    }

    /**
     * Dismiss label keeps the default color so it stays neutral.
     */
    @JvmField
    val cancelButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    /**
     * Uses the same error color as the other deactivate label, so both destructive actions look
     * alike.
     */
    @JvmField
    val deactivateButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Deactivate terminal",
            color = MaterialTheme.colorScheme.error,
        )
    }
}
