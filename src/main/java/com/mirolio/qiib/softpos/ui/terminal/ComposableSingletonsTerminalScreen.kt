/*
 * Keeps shared composable lambdas, built once as object fields, for the activation screen's static
 * pieces. These are a retry label, the code field's label and hint, a dialpad icon and a support
 * prompt. RowScope ones suit button slots.
 */
package com.mirolio.qiib.softpos.ui.terminal

import androidx.compose.foundation.layout.RowScope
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
    val lambda_1704667957: @Composable RowScope.() -> Unit = @Composable {
        Text("Retry")
    }

    @JvmField
    val lambda_911037769: @Composable () -> Unit = @Composable {
        Text("Activation code")
    }

    /**
     * The muted onSurfaceVariant color makes the support prompt less prominent than the main
     * actions.
     */
    @JvmField
    val lambda_1386098740: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Need help? Contact Support",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * Hint text giving a sample entry for the code field.
     */
    @JvmField
    val lambda_989028040: @Composable () -> Unit = @Composable {
        Text("e.g. 123456")
    }

    /**
     * Decorative icon; the null content description keeps screen readers from announcing it.
     */
    @JvmField
    val lambda_1067018311: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = androidx.compose.material.icons.Icons.Filled.Dialpad,
            contentDescription = null,
        )
    }
}
