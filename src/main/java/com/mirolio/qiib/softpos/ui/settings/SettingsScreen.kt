/*
 * Shows the activated terminal's merchant and terminal IDs and the app version on a card. Below
 * them is a button that asks for confirmation before deactivating. One local confirming flag
 * drives the dialog: the button sets it and every way out of the dialog clears it. Only the
 * confirm button also calls onDeactivate.
 */
package com.mirolio.qiib.softpos.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.noqoody.softpos.ActivatedTerminal
import com.mirolio.qiib.softpos.ui.common.PosScaffold

/** Settings tab: the terminal's IDs, the app version, and deactivation after a confirmation. */
@Composable
fun SettingsScreen(terminal: ActivatedTerminal, appVersion: String, onDeactivate: () -> Unit, modifier: Modifier = Modifier) {
    // This uses plain remember, so an open dialog is lost if the screen leaves composition or the
    // activity is recreated.
    var confirming by remember { mutableStateOf(false) }
    PosScaffold(title = "Settings", modifier = modifier) { p ->
        Column(Modifier.fillMaxSize().padding(p).padding(24.dp)) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Setting("Merchant ID", terminal.acquirerMerchantId)
                    Setting("Terminal ID", terminal.acquirerTerminalId)
                    Setting("App version", appVersion)
                }
            }
            Spacer(Modifier.size(24.dp))
            // This only raises the dialog. Nothing is deactivated until the dialog's confirm
            // button is pressed.
            OutlinedButton(
                onClick = { confirming = true },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsSettingsScreen.deactivateButtonLabel,
            )
        }
    }
    // AlertDialog opens in its own window, so placing it after the scaffold does not affect the
    // screen's layout.
    if (confirming) {
        // Tapping outside, pressing back and the cancel button all only clear the flag. Confirm
        // clears the flag first and then calls onDeactivate, so the dialog is already closed if
        // that call replaces this screen.
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(
                    onClick = { confirming = false; onDeactivate() },
                    content = ComposableSingletonsSettingsScreen.deactivateConfirmLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }, content = ComposableSingletonsSettingsScreen.cancelButtonLabel)
            },
            title = ComposableSingletonsSettingsScreen.deactivateDialogTitle,
            text = ComposableSingletonsSettingsScreen.deactivateDialogText,
        )
    }
}

@Composable
private fun Setting(label: String, value: String) {
    // SpaceBetween pushes the label to the start of the row and the value to its end.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}
