/*
 * Drives the transactions tab as a three-way switch in HistoryRoot. While the shared TxOpState is
 * anything but Idle, the operation's progress or result fills the screen; otherwise a selected
 * TransactionRecord shows its details and follow-up buttons, and with nothing selected the
 * searchable list appears. Selection lives only in HistoryRoot's remembered state: the list sets
 * it, and the detail view and result screen clear it. Refund and void go through an amount dialog
 * capped at the original amount before calling back with the transaction ID, while reversal calls
 * back at once. Tap progress for refund and void is mapped from NoqoodyTxProgress to on-screen
 * stages.
 */
package com.mirolio.qiib.softpos.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.noqoody.softpos.NoqoodyTxProgress
import com.noqoody.softpos.TxResult
import com.noqoody.softpos.TxType
import com.mirolio.qiib.softpos.data.TransactionRecord
import com.mirolio.qiib.softpos.pos.Money
import com.mirolio.qiib.softpos.pos.TxOpState
import com.mirolio.qiib.softpos.ui.common.GradientButton
import com.mirolio.qiib.softpos.ui.common.NfcPulse
import com.mirolio.qiib.softpos.ui.common.PosScaffold
import com.mirolio.qiib.softpos.ui.common.brandGradient
import com.mirolio.qiib.softpos.ui.sale.hostResponse
import com.mirolio.qiib.softpos.ui.theme.SuccessGreen

import java.math.BigDecimal

/**
 * Transactions tab: a searchable list of past transactions, a detail screen for the selected one and
 * follow-up operations on it — refund and void are full or partial **amount-and-tap** operations.
 */
@Composable
fun HistoryRoot(
    records: List<TransactionRecord>,
    txOp: TxOpState,
    onRefund: (transactionId: String, amountMinor: Long) -> Unit,
    onVoid: (transactionId: String, amountMinor: Long) -> Unit,
    onReversal: (transactionId: String) -> Unit,
    onCancelOp: () -> Unit,
    onResetOp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null means the list is shown; it is plain remembered state, so it is the only record of
    // which transaction is open.
    var selected by remember { mutableStateOf<TransactionRecord?>(null) }

    // Any non-Idle state (in progress, completed or failed) outranks the selection, so the result
    // screen replaces the detail view until it is reset.
    val busy = txOp !is TxOpState.Idle
    val title = when {
        busy -> "Result"
        selected != null -> "Transaction"
        else -> "Transactions"
    }
    // Null is passed when the list is showing. Otherwise each branch also clears the selection, so
    // leaving a finished operation returns to the list rather than to the detail view.
    val onBack: (() -> Unit)? = when {
        // Cancellation is requested before the state is reset, and only while the operation is
        // still in progress.
        txOp is TxOpState.InProgress -> { { onCancelOp(); onResetOp(); selected = null } }
        busy -> { { onResetOp(); selected = null } }
        selected != null -> { { selected = null } }
        else -> null
    }

    PosScaffold(title = title, modifier = modifier, onBack = onBack) { p ->
        val inner = Modifier.fillMaxSize().padding(p).padding(24.dp)
        // Copied into a local val so the delegated var can be smart-cast to non-null in the branch
        // below.
        val current = selected

        when {
            // Cancel and Done both clear the selection, matching the back actions above.
            busy -> OpResult(txOp, onCancel = { onCancelOp(); onResetOp(); selected = null }, onDone = { onResetOp(); selected = null }, modifier = inner)
            current != null -> TransactionActions(current, onRefund, onVoid, onReversal, { selected = null }, inner)
            else -> HistoryList(records, { selected = it }, inner)
        }
    }
}

/** A card-style list row with an accent stripe (brand gradient when approved) and a status pill; selecting it calls [onSelect]. */
@Composable
fun TxRow(record: TransactionRecord, onSelect: (TransactionRecord) -> Unit) {
    // The whole card is clickable and hands the record back, so HistoryRoot decides what selecting
    // means.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onSelect(record) },
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        // Min intrinsic height lets the stripe's fillMaxHeight match the text column instead of
        // expanding to the available height.
        Row(Modifier.height(IntrinsicSize.Min)) {
            Box(
                Modifier
                    .width(4.dp)
                    .fillMaxHeight()
                    .background(if (record.approved) brandGradient() else SolidColor(MaterialTheme.colorScheme.outlineVariant)),
            )
            Column(Modifier.weight(1f).padding(14.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("${record.type} · ${Money.formatMinor(record.amountMinor, record.currency)}", fontWeight = FontWeight.SemiBold)
                    StatusChip(record.approved)
                }
                // Null parts are dropped before joining. For example, card type VISA, no masked
                // PAN and RRN 42 give "VISA · RRN 42". With all three null the result is empty and
                // the line is hidden.
                val sub = listOfNotNull(record.cardType, record.maskedPan, record.rrn?.let { "RRN $it" }).joinToString(" · ")
                if (sub.isNotBlank()) {
                    Text(sub, modifier = Modifier.padding(top = 3.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Pill label for approved or declined. RoundedCornerShape(50) is a percentage, which fully rounds
 * the ends, and the background is the same colour at 12% opacity.
 */
@Composable
private fun StatusChip(approved: Boolean) {
    val color = if (approved) SuccessGreen else MaterialTheme.colorScheme.error
    Text(
        if (approved) "Approved" else "Declined",
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = color,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Filters the records against a typed query, which is trimmed and then matched case-insensitively
 * as a substring of the transaction ID, RRN or masked PAN. A null RRN or PAN never matches, and a
 * blank query shows everything.
 */
@Composable
private fun HistoryList(
    list: List<TransactionRecord>,
    onSelect: (TransactionRecord) -> Unit,
    modifier: Modifier,
) {
    var query by remember { mutableStateOf("") }
    val q = query.trim()
    val shown = if (q.isBlank()) list else list.filter {
        // The comparison with true turns a null field into no match instead of a nullable result.
        it.transactionId.contains(q, true) || (it.rrn?.contains(q, true) == true) || (it.maskedPan?.contains(q, true) == true)
    }
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The count is the size of the whole list, not of the filtered one, so it does not change
        // while searching.
        Text(
            if (list.isEmpty()) "Transactions" else "Transactions · ${list.size}",
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.primary)
                .padding(horizontal = 14.dp, vertical = 11.dp),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.size(12.dp))
        OutlinedTextField(value = query, onValueChange = { query = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Search by ID, RRN or card") }, leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) })
        Spacer(Modifier.size(12.dp))
        // An empty list and an empty search result get different messages; the second echoes the
        // trimmed query.
        if (list.isEmpty()) {
            Text("No transactions yet.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        } else if (shown.isEmpty()) {
            Text("No transaction matches \"$q\".", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        } else {
            // The weight gives the list only the height left under the header and search field, so
            // it scrolls inside the column.
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Compose requires lazy-list keys to be unique, so this relies on transaction IDs
                // not repeating among the records.
                items(shown, key = { it.transactionId }) { TxRow(it, onSelect) }
            }
        }
    }
}

/**
 * Detail view for one record. Refund and void open AmountOpDialog prefilled with the full amount,
 * while reversal calls back directly with only the ID.
 */
@Composable
private fun TransactionActions(
    record: TransactionRecord,
    onRefund: (String, Long) -> Unit,
    onVoid: (String, Long) -> Unit,
    onReversal: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // Holds the operation label and the maximum amount in minor units; non-null means the dialog
    // is open.
    var amountDialog by remember { mutableStateOf<Pair<String, Long>?>(null) }
    // Follow-ups need both the type string "SALE" and approval, so declined sales and other types
    // only show the notice below.
    val canFollowUp = record.type == "SALE" && record.approved

    Column(modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Transaction", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.size(12.dp))
        // Each Detail row disappears when its value is null or blank, so optional fields leave no
        // empty lines.
        Detail("Type", record.type)
        Detail("Amount", Money.formatMinor(record.amountMinor, record.currency))
        Detail("Status", if (record.approved) "Approved" else "Declined")
        Detail("Card", listOfNotNull(record.cardType, record.maskedPan).joinToString(" "))
        Detail("Auth code", record.authCode)
        Detail("RRN", record.rrn)
        Detail("Transaction ID", record.transactionId)

        Spacer(Modifier.size(24.dp))
        if (canFollowUp) {
            GradientButton("Refund", { amountDialog = "Refund" to record.amountMinor }, Modifier.fillMaxWidth())
            Spacer(Modifier.size(8.dp))
            OutlinedButton(onClick = { amountDialog = "Void" to record.amountMinor }, modifier = Modifier.fillMaxWidth()) { Text("Void") }
            Spacer(Modifier.size(8.dp))
            // Reversal skips the amount dialog and sends no amount.
            OutlinedButton(onClick = { onReversal(record.transactionId) }, modifier = Modifier.fillMaxWidth()) { Text("Reversal (offline)") }
            Spacer(Modifier.size(16.dp))
        } else {
            Text("Follow-up operations are only available on approved sales.", style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.size(16.dp))
        }
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Back") }
    }

    // The dialog is composed after the column so it appears over the details. Its state is cleared
    // before the callback, so it closes even if the callback switches to the result screen.
    amountDialog?.let { (op, max) ->
        AmountOpDialog(
            opLabel = op,
            defaultMinor = max,
            currency = record.currency,
            onConfirm = { minor ->
                amountDialog = null
                when (op) { "Refund" -> onRefund(record.transactionId, minor); else -> onVoid(record.transactionId, minor) }
            },
            onDismiss = { amountDialog = null },
        )
    }
}

/**
 * Label and value row. It returns before emitting anything for a null or blank value, which is how
 * optional fields are skipped here and in TxResultSummary.
 */
@Composable
private fun Detail(label: String, value: String?) {
    if (value.isNullOrBlank()) return
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Amount entry for a full or partial refund or void. The confirm button is enabled only when
 * Money.parseToMinor yields a value no greater than defaultMinor. Confirming passes that parsed
 * value to onConfirm.
 */
@Composable
private fun AmountOpDialog(
    opLabel: String,
    defaultMinor: Long,
    currency: String?,
    onConfirm: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // Prefills with the full amount by shifting two decimal places, for example 1250 becomes
    // "12.50". It is remembered once, so later edits persist while the dialog stays open.
    var input by remember { mutableStateOf(BigDecimal.valueOf(defaultMinor).movePointLeft(2).toPlainString()) }
    // Re-parsed on every recomposition from the current text; null marks input that could not be
    // parsed and keeps the button disabled.
    val parsed = Money.parseToMinor(input)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { parsed?.let(onConfirm) }, enabled = parsed != null && parsed <= defaultMinor) { Text(opLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(opLabel) },
        text = {
            Column {
                Text("Full or partial. Max ${Money.formatMinor(defaultMinor, currency)}.")
                Spacer(Modifier.size(8.dp))
                Text("The customer will need to tap a card to complete the ${opLabel.lowercase()}.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.size(8.dp))
                // When the record has no currency, the label falls back to QAR, while the max line
                // passes the null currency to formatMinor.
                OutlinedTextField(value = input, onValueChange = { input = it }, label = { Text("$opLabel amount (${currency ?: "QAR"})") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
            }
        },
    )
}

/**
 * Result area for a non-Idle operation. Refund and void in progress get the tap stages, other
 * types a plain spinner, and completed or failed states get a Done button wired to onDone.
 */
@Composable
private fun OpResult(txOp: TxOpState, onCancel: () -> Unit, onDone: () -> Unit, modifier: Modifier) {
    Column(modifier.verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
        when (txOp) {
            is TxOpState.InProgress -> if (txOp.type == TxType.REFUND || txOp.type == TxType.VOID) {
                // The lowercased enum name becomes the verb in texts such as "Tap card to refund".
                OpTap(txOp.type.name.lowercase(), txOp.progress, onCancel)
            } else {
                Spacer(Modifier.size(48.dp)); CircularProgressIndicator(Modifier.size(48.dp)); Spacer(Modifier.size(16.dp))
                // Lowercases the enum name and then capitalizes only its first character for the
                // heading.
                Text("${txOp.type.name.lowercase().replaceFirstChar { c -> c.uppercase() }} in progress…")
            }
            is TxOpState.Completed -> {
                TxResultSummary(txOp.result)
                Spacer(Modifier.size(24.dp))
                GradientButton("Done", onDone, Modifier.fillMaxWidth())
            }
            is TxOpState.Failed -> {
                Text("✗ Operation failed", style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.size(8.dp)); Text(txOp.message, textAlign = TextAlign.Center)
                Spacer(Modifier.size(24.dp)); Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("Done") }
            }
            // HistoryRoot never shows this for Idle, but the branch keeps every state handled.
            TxOpState.Idle -> {}
        }
    }
}

/**
 * One step of the card-tap screen for refund and void: the texts shown and whether the step is
 * processing, done or can be cancelled.
 */
private data class Stage(val title: String, val hint: String, val processing: Boolean, val done: Boolean, val cancelable: Boolean)

/**
 * Maps the latest tap progress to a Stage and draws one of three visuals. A completed stage gets a
 * check mark, a processing stage a spinner, and otherwise the NFC pulse.
 */
@Composable
private fun OpTap(verb: String, progress: NoqoodyTxProgress?, onCancel: () -> Unit) {
    /**
     * Used as an expression, this when must cover null and every enum constant, so a new
     * NoqoodyTxProgress value will not compile until it is mapped here.
     */
    val stage = when (progress) {
        // Before any progress arrives, the merchant is prompted to tap, and cancelling is still
        // allowed.
        null -> Stage("Tap card to $verb", "Hold the customer's card flat against the back of the phone", false, false, true)
        NoqoodyTxProgress.CARD_DETECTED -> Stage("Reading card…", "Keep the card held steady", false, false, true)
        // Only this stage has done set, which turns the visual into a check mark and the hint
        // green.
        NoqoodyTxProgress.CARD_READ_SUCCESS -> Stage("Card read", "You can remove the card now", false, true, false)
        NoqoodyTxProgress.CARD_STILL_PRESENT -> Stage("Remove the card", "Lift the card to continue", true, false, false)
        // A failed read is not final: the prompt stays cancelable so the card can be tapped again.
        NoqoodyTxProgress.CARD_READ_FAIL -> Stage("Couldn't read the card", "Hold it flat and keep still", false, false, true)
        NoqoodyTxProgress.GOING_ONLINE -> Stage("Processing…", "Contacting the bank for approval", true, false, false)
        NoqoodyTxProgress.CARD_REMOVED -> Stage("Processing…", "Completing the $verb", true, false, false)
    }
    Spacer(Modifier.size(24.dp))
    when {
        // The done check comes first, so a stage flagged both done and processing would show the
        // check mark.
        stage.done -> Surface(
            modifier = Modifier.size(96.dp),
            shape = CircleShape,
            color = SuccessGreen.copy(alpha = 0.12f),
        ) {
            Box(contentAlignment = Alignment.Center) { Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = SuccessGreen) }
        }
        stage.processing -> CircularProgressIndicator(Modifier.size(72.dp), strokeWidth = 5.dp)
        else -> NfcPulse()
    }
    Spacer(Modifier.size(24.dp))
    Text(stage.title, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
    Spacer(Modifier.size(8.dp))
    Text(stage.hint, color = if (stage.done) SuccessGreen else MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    /**
     * Cancel appears only before the card has been read (waiting, detecting or after a failed
     * read), never once reading succeeded or processing began.
     */
    if (stage.cancelable) {
        Spacer(Modifier.size(28.dp))
        OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
    }
}

/** Readable summary of a completed operation's result. */
@Composable
private fun TxResultSummary(result: TxResult) {
    // Approval picks both the symbol text and the colour, primary for approved and error for
    // declined.
    val title = if (result.approved) "✓ APPROVED" else "✗ DECLINED"
    val titleColor = if (result.approved) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
    Text(title, color = titleColor, style = MaterialTheme.typography.headlineMedium)
    Spacer(Modifier.size(4.dp))
    // The amount is formatted with the currency resolved from the result's code and numeric fields
    // rather than the record's currency.
    Text(Money.formatMinor(result.amount, Money.resolveCurrency(result.currencyCode, result.currencyNumeric)), style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.size(16.dp))
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            // Rows go through Detail, so missing auth code, RRN or host response lines are
            // omitted. The host response text is built by hostResponse from the raw code and its
            // description.
            listOf(
                "Type" to result.type.name,
                "Auth code" to result.authorizationCode,
                "RRN" to result.rrn,
                "Host response" to hostResponse(result.rawHostResponseCode, result.hostResponseDescription),
                "Transaction ID" to result.transactionId,
            ).forEach { (k, v) -> Detail(k, v) }
        }
    }
}
