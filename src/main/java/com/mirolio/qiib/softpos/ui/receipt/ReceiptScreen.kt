/*
 * Renders a payment receipt in Compose and collects email or SMS destinations for sending it.
 * ReceiptScreen picks a spinner, an error panel or the loaded receipt from the incoming
 * ReceiptState. LoadedReceipt builds its rows mostly from the receipt's raw string map, falling
 * back to typed properties for amount, auth code and terminal ID. It opens InputDialog, whose
 * confirmed values go to the onEmail or onSms callbacks. The screen does no sending itself:
 * progress comes back only through the DeliveryState argument.
 */
package com.mirolio.qiib.softpos.ui.receipt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.noqoody.softpos.NoqoodyReceiptV2
import com.mirolio.qiib.softpos.pos.DeliveryState
import com.mirolio.qiib.softpos.pos.ReceiptState
import com.mirolio.qiib.softpos.ui.common.GradientButton
import com.mirolio.qiib.softpos.ui.common.PosScaffold

/**
 * Receipt screen — shows the typed properties of [NoqoodyReceiptV2] together with the untyped
 * extras from [NoqoodyReceiptV2.raw] (batchNo, transactionId, applicationId, merchantId,
 * transactionMethod, licenseNumber, ...), and lets the receipt be sent by email or SMS.
 */
@Composable
fun ReceiptScreen(
    receipt: ReceiptState,
    delivery: DeliveryState,
    onClose: () -> Unit,
    onEmail: (email: String) -> Unit,
    onSms: (countryCode: String, mobileNumber: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    PosScaffold(title = "Receipt", modifier = modifier, onClose = onClose) { pad ->
        val m = Modifier.fillMaxSize().padding(pad).padding(24.dp)
        when (receipt) {
            // Hidden and Loading both show the same spinner, so a receipt that was never requested
            // looks identical to one still loading.
            ReceiptState.Hidden, ReceiptState.Loading -> Centered(m) { CircularProgressIndicator() }
            is ReceiptState.Error -> Centered(m) {
                Text("Couldn't load receipt", style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.size(8.dp))
                // The message is centred because error text may wrap over several lines in the
                // narrow centred column.
                Text(receipt.message, textAlign = TextAlign.Center)
                Spacer(Modifier.size(24.dp))
                Button(onClick = onClose) { Text("Back to home") }
            }
            is ReceiptState.Loaded -> LoadedReceipt(receipt.receipt, delivery, onClose, onEmail, onSms, m)
        }
    }
}

@Composable
private fun LoadedReceipt(
    receipt: NoqoodyReceiptV2,
    delivery: DeliveryState,
    onClose: () -> Unit,
    onEmail: (String) -> Unit,
    onSms: (String, String) -> Unit,
    modifier: Modifier,
) {
    // Most rows read this raw map rather than typed properties, so an absent key simply hides its
    // row through Field.
    val raw = receipt.raw
    // These flags are remembered per composition, so both dialogs close if LoadedReceipt leaves
    // composition, for example when receipt state drops back to Loading.
    var showEmail by remember { mutableStateOf(false) }
    var showSms by remember { mutableStateOf(false) }

    Column(modifier.verticalScroll(rememberScrollState())) {
        // ---- receipt body ----
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // merchantInfo arrives as hex ASCII from the terminal — decode it.
                Text(
                    decodeHexAscii(raw["merchantInfo"]) ?: "Receipt",
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                )
                // The address line is skipped when it is missing or only whitespace, so no empty
                // Text takes up space.
                raw["merchantAddress"]?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.size(12.dp))
                Field("Status", raw["approvedStatus"])
                // A raw value wins over the typed property; the typed one is used only when the
                // raw key is absent, not when it is blank.
                Field("Amount", raw["amount"] ?: receipt.amount)
                // listOfNotNull drops missing parts, so cardType "VISA" with no maskedPan gives
                // "VISA". When both are missing the result is "", which Field then hides.
                Field("Card", listOfNotNull(raw["cardType"], raw["maskedPan"]).joinToString(" "))
                Field("Date/Time", raw["transactionDateTime"])
                Field("Auth code", raw["authCode"] ?: receipt.authCode)
                Field("Approval", raw["licenseNumber"])
                Field("RRN / Txn", raw["transactionId"])
                Field("STAN", raw["stan"])
                Field("Batch", raw["batchNo"])
                Field("Application", listOfNotNull(raw["applicationLabel"], raw["applicationId"]).joinToString(" · "))
                Field("Method", raw["transactionMethod"])
                Field("Merchant ID", raw["merchantId"])
                Field("Terminal ID", raw["terminalId"] ?: receipt.terminalId)
            }
        }

        Spacer(Modifier.size(16.dp))
        // Both buttons get weight 1f, so they split the row width equally whatever their label
        // lengths.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { showEmail = true }, modifier = Modifier.weight(1f)) { Text("Email") }
            OutlinedButton(onClick = { showSms = true }, modifier = Modifier.weight(1f)) { Text("SMS") }
        }
        // The status note appears under the buttons and reflects whatever delivery the caller last
        // reported; Idle adds nothing.
        when (delivery) {
            DeliveryState.Sending -> DeliveryNote("Sending…")
            DeliveryState.Sent -> DeliveryNote("✓ Receipt sent")
            is DeliveryState.Failed -> DeliveryNote("✗ ${delivery.message}", error = true)
            DeliveryState.Idle -> Unit
        }

        Spacer(Modifier.size(16.dp))
        GradientButton(text = "Done", onClick = onClose, modifier = Modifier.fillMaxWidth())
    }

    // The dialogs sit outside the scrolling Column. AlertDialog opens in its own window, so this
    // placement does not affect the receipt layout.
    if (showEmail) {
        InputDialog(
            title = "Email receipt",
            fields = listOf(InputField("Email address", "", KeyboardType.Email)),
            onConfirm = { vals ->
                showEmail = false
                onEmail(vals[0].trim())
            },
            onDismiss = { showEmail = false },
        )
    }
    // The country code field is prefilled with a default; the mobile number starts empty, so Send
    // stays disabled until it is typed. Both values are trimmed before onSms is called, and the
    // flag is cleared first so the dialog closes before the callback runs.
    if (showSms) {
        InputDialog(
            title = "SMS receipt",
            fields = listOf(
                InputField("Country code", "974", KeyboardType.Phone),
                InputField("Mobile number (no leading 0)", "", KeyboardType.Phone),
            ),
            onConfirm = { vals ->
                showSms = false
                onSms(vals[0].trim(), vals[1].trim())
            },
            onDismiss = { showSms = false },
        )
    }
}

/**
 * initial seeds the text field once, when the dialog is first composed; later changes to it are
 * not picked up.
 */
private data class InputField(val label: String, val initial: String, val keyboard: KeyboardType)

@Composable
private fun InputDialog(
    title: String,
    fields: List<InputField>,
    onConfirm: (List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    /**
     * Built once with no remember key, so values stays index-aligned with fields only if the
     * caller keeps the same list size and order for the dialog's lifetime. Because each dialog
     * leaves composition on close, reopening it starts again from the initial values.
     */
    val values = remember { fields.map { mutableStateOf(it.initial) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Index i ties each text field to its own state holder in values.
                fields.forEachIndexed { i, f ->
                    OutlinedTextField(
                        value = values[i].value,
                        onValueChange = { values[i].value = it },
                        label = { Text(f.label) },
                        keyboardOptions = KeyboardOptions(keyboardType = f.keyboard),
                        singleLine = true,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(values.map { it.value }) },
                enabled = values.all { it.value.isNotBlank() },
            ) { Text("Send") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun Field(label: String, value: String?) {
    // Null, empty or whitespace-only values render nothing, which is how every optional receipt
    // row disappears.
    if (value.isNullOrBlank()) return
    // SpaceBetween pushes the label to the left edge and the value to the right edge.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun DeliveryNote(text: String, error: Boolean = false) {
    // The spacer sits inside the note, so the gap above it appears only when a note is shown.
    Spacer(Modifier.size(8.dp))
    Text(
        text,
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun Centered(modifier: Modifier, content: @Composable () -> Unit) {
    // Both alignments are set so content is centred on both axes within the full-size modifier.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        content()
    }
}

/** Decode a hex-encoded ASCII string (e.g. `48656c6c6f` -> "Hello"); null if not valid hex or blank. */
private fun decodeHexAscii(hex: String?): String? {
    // Null input and input that is only whitespace both end here or at the length check below.
    val h = hex?.trim() ?: return null
    // An odd length or a single character cannot form whole byte pairs, so it is rejected before
    // any parsing.
    if (h.length < 2 || h.length % 2 != 0) return null
    return runCatching {
        // Each two-character chunk is parsed as base 16 and turned into one Char, so a 6-character
        // input yields 3 characters. A chunk that is not valid hex throws, and runCatching turns
        // that into null. A result that is blank after trimming also becomes null, and the caller
        // then shows "Receipt".
        h.chunked(2).map { it.toInt(16).toChar() }.joinToString("").trim()
    }.getOrNull()?.takeIf { it.isNotBlank() }
}
