/*
 * Keeps shared composable lambdas, built once as object fields, for the activation screen's static
 * pieces. These are a retry label, the code field's label and hint, a dialpad icon and a support
 * prompt. RowScope ones suit button slots.
 */
package com.mirolio.qiib.softpos.ui.terminal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsTerminalScreen {
    /**
     * Retry label with a RowScope receiver so it can sit inside a button's content.
     */
    @JvmField
    val retryButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Retry")
    }

    @JvmField
    val codeFieldLabel: @Composable () -> Unit = @Composable {
        Text("Activation code")
    }

    /**
     * The muted onSurfaceVariant color makes the support prompt less prominent than the main
     * actions.
     */
    @JvmField
    val supportButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Need help? Contact Support",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * Hint text giving a sample entry for the code field.
     */
    @JvmField
    val codeFieldPlaceholder: @Composable () -> Unit = @Composable {
        Text("e.g. 123456")
    }

    /**
     * Decorative icon; the null content description keeps screen readers from announcing it.
     */
    @JvmField
    val dialpadIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Dialpad,
            contentDescription = null,
        )
    }
}
