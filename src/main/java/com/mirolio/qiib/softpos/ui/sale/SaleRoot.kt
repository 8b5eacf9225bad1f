/*
 * Draws the sale flow as a function of SaleState alone. Idle shows amount entry, AwaitingCard
 * shows the tap screen chosen by the reader's last progress event, Completed hands over to
 * SaleResult, and Failed shows the message with a way back. Typed text is kept locally and parsed
 * to minor units by Money before onStart gets it. Cancel, reset and receipt viewing go straight to
 * the caller, which owns every state change. Each screen is laid out by the Centered column.
 */
package com.mirolio.qiib.softpos.ui.sale

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.sp

import com.noqoody.softpos.NoqoodyTxProgress
import com.noqoody.softpos.TxType
import com.mirolio.qiib.softpos.pos.Money
import com.mirolio.qiib.softpos.pos.SaleState
import com.mirolio.qiib.softpos.ui.common.BrandWordmark
import com.mirolio.qiib.softpos.ui.common.GradientButton
import com.mirolio.qiib.softpos.ui.common.NfcPulse
import com.mirolio.qiib.softpos.ui.common.PosScaffold
import com.mirolio.qiib.softpos.ui.theme.SuccessGreen

/** Terminal tab: amount entry, the card-tap screen, then the result, by [state]. */
@Composable
fun SaleRoot(
    state: SaleState,
    onStart: (amountMinor: Long) -> Unit,
    onCancel: () -> Unit,
    onReset: () -> Unit,
    onViewReceipt: (transactionId: String, type: TxType) -> Unit,
    modifier: Modifier = Modifier,
) {
    when (state) {
        SaleState.Idle -> AmountEntry(onStart, modifier)
        is SaleState.AwaitingCard -> CardTap(state, onCancel, modifier)
        is SaleState.Completed -> SaleResult(state.result, onNewSale = onReset, onViewReceipt = onViewReceipt, modifier = modifier)
        is SaleState.Failed -> PosScaffold(title = "Sale failed", modifier = modifier) { p ->
            Centered(Modifier.padding(p)) {
                // The content description is null because the headline below already says the sale
                // failed.
                Icon(Icons.Filled.Cancel, contentDescription = null, modifier = Modifier.size(72.dp), tint = MaterialTheme.colorScheme.error)
                Text("Sale failed", style = MaterialTheme.typography.headlineSmall)
                Text(state.message, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // New sale calls onReset, the same callback the Completed screen is given for its
                // new-sale action.
                GradientButton("New sale", onReset, Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun AmountEntry(onStart: (Long) -> Unit, modifier: Modifier) {
    // This uses plain remember, so the typed text is dropped when AmountEntry leaves composition.
    // Coming back to Idle after a sale therefore starts from an empty field.
    var input by remember { mutableStateOf("") }
    // Null while the text is no positive amount, which keeps the charge button disabled.
    val amount = Money.parseToMinor(input)
    PosScaffold(title = "New sale", modifier = modifier) { p ->
        Centered(Modifier.padding(p)) {
            BrandWordmark()
            // The keyboard is a decimal pad, but onValueChange accepts any text, and parseToMinor
            // is the only filter. A comma separator, as in 12,50, parses to null and keeps the
            // button disabled.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Amount") },
                suffix = { Text(Money.DEFAULT_CURRENCY) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            // The label and the action share the parsed amount. Typing 12.50 gives 1250 minor
            // units, the label reads "Charge QAR 12.50", and a click passes 1250 to onStart. With
            // no amount, the label is the bare "Charge" and a click does nothing.
            GradientButton(
                text = amount?.let { "Charge ${Money.formatMinor(it)}" } ?: "Charge",
                onClick = { amount?.let(onStart) },
                modifier = Modifier.fillMaxWidth(),
                enabled = amount != null,
            )
        }
    }
}

/** One step of the card-tap screen, by the reader's last progress event. */
private data class TapStep(val title: String, val hint: String, val visual: TapVisual, val cancelable: Boolean)

/**
 * Maps state.progress to one TapStep, then draws the amount, the step's visual, its title and
 * hint, and Cancel only for cancelable steps. Steps after a successful read, while the card must
 * be lifted, and while going online or completing are not cancelable.
 */
@Composable
private fun CardTap(state: SaleState.AwaitingCard, onCancel: () -> Unit, modifier: Modifier) {
    /**
     * A null progress means no reader event has arrived yet, so the first tap prompt is shown.
     */
    val step = when (state.progress) {
        null -> TapStep("Tap card to pay", "Hold the customer's card flat against the back of the phone", TapVisual.PULSE, true)
        NoqoodyTxProgress.CARD_DETECTED -> TapStep("Reading card…", "Keep the card held steady", TapVisual.PULSE, true)
        NoqoodyTxProgress.CARD_READ_SUCCESS -> TapStep("Card read", "You can remove the card now", TapVisual.SUCCESS, false)
        NoqoodyTxProgress.CARD_STILL_PRESENT -> TapStep("Remove the card", "Lift the card to continue", TapVisual.PROCESSING, false)
        // A failed read returns to the pulse visual with Cancel offered again, like the steps
        // before any read.
        NoqoodyTxProgress.CARD_READ_FAIL -> TapStep("Couldn't read the card", "Hold it flat and keep still", TapVisual.PULSE, true)
        NoqoodyTxProgress.GOING_ONLINE -> TapStep("Processing…", "Contacting the bank for approval", TapVisual.PROCESSING, false)
        NoqoodyTxProgress.CARD_REMOVED -> TapStep("Processing…", "Completing the sale", TapVisual.PROCESSING, false)
    }
    PosScaffold(title = "Sale", modifier = modifier) { p ->
        Centered(Modifier.padding(p)) {
            Text(Money.formatMinor(state.amountMinor), fontSize = 34.sp, fontWeight = FontWeight.Bold)
            when (step.visual) {
                TapVisual.PULSE -> NfcPulse()
                TapVisual.SUCCESS -> Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(96.dp), tint = SuccessGreen)
                TapVisual.PROCESSING -> CircularProgressIndicator(Modifier.size(72.dp), strokeWidth = 5.dp)
            }
            Text(step.title, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            // The hint turns green only with the SUCCESS visual, matching the green check icon
            // above it.
            Text(step.hint, color = if (step.visual == TapVisual.SUCCESS) SuccessGreen else MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            // Cancel is offered only while the card can still be withdrawn.
            if (step.cancelable) {
                OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
            }
        }
    }
}

@Composable
private fun Centered(modifier: Modifier, content: @Composable () -> Unit) {
    // spacedBy with CenterVertically puts 20 dp between the children and also centres the group in
    // the full-size column. The 24 dp padding applies inside the padding the caller passes in from
    // the scaffold.
    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}
