/*
 * Renders the outcome of a finished transaction from a TxResult: a status badge and headline
 * chosen by result.approved, the formatted amount, a card of receipt fields, and action buttons.
 * SaleResult builds the whole layout and hands navigation back through its two callbacks; Field
 * drops rows with no value, hostResponse merges the host code and description into one value, and
 * the private Spacer takes a plain Int size. No state leaves the screen except the badge animation
 * flag, which is local to the composition.
 */
package com.mirolio.qiib.softpos.ui.sale

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.noqoody.softpos.TxResult
import com.noqoody.softpos.TxType
import com.mirolio.qiib.softpos.pos.Money
import com.mirolio.qiib.softpos.ui.common.GradientButton
import com.mirolio.qiib.softpos.ui.common.PosScaffold
import com.mirolio.qiib.softpos.ui.common.brandGradient
import com.mirolio.qiib.softpos.ui.theme.SuccessGreen

/**
 * Outcome screen shown after a completed transaction. Approved transactions get the green success
 * treatment (with a spring-animated badge), declined results get the error treatment. The amount and
 * a card of labeled receipt fields follow; the "View receipt" action is offered only for approved
 * results with a transaction id.
 */
@Composable
fun SaleResult(
    result: TxResult,
    onNewSale: () -> Unit,
    onViewReceipt: (transactionId: String, type: TxType) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once and reused for the title, badge icon, colours, subtitle, accent strip and which
    // buttons appear.
    val approved = result.approved
    // Shared by the badge background (at 12% alpha), the icon tint, the headline and, for declined
    // results, the accent strip.
    val statusColor = if (approved) {
        SuccessGreen
    } else {
        MaterialTheme.colorScheme.error
    }

    PosScaffold(title = if (approved) "Approved" else "Declined", modifier = modifier) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Animate badge scale-in.
            var shown by remember { mutableStateOf(false) }
            // Runs once when the column enters composition and flips shown after the first frame,
            // so the spring animates the badge from 0.4 up to 1 with a bounce. Without this effect
            // the badge would stay at 0.4 scale. Recomposition does not re-run it because the key
            // is constant.
            LaunchedEffect(Unit) { shown = true }
            val badge by animateFloatAsState(
                targetValue = if (shown) 1f else 0.4f,
                animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
                label = "badge",
            )
            // Scaling in graphicsLayer only changes drawing, so layout still reserves the full
            // 88dp and the text below does not move while the badge bounces.
            Surface(
                modifier = Modifier.size(88.dp).graphicsLayer { scaleX = badge; scaleY = badge },
                shape = CircleShape,
                color = statusColor.copy(alpha = 0.12f),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        if (approved) Icons.Filled.CheckCircle else Icons.Filled.Cancel,
                        contentDescription = null,
                        modifier = Modifier.size(54.dp),
                        tint = statusColor,
                    )
                }
            }

            Spacer(12)
            Text(
                if (approved) "Approved" else "Declined",
                color = statusColor,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                if (approved) {
                    "Transaction Successful"
                } else {
                    // A declined result shows the host's description when it has any non-blank
                    // text. Null or whitespace-only text falls back to the fixed message.
                    result.hostResponseDescription?.takeIf { it.isNotBlank() } ?: "Transaction Declined"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(8)

            // Large amount display.
            Text(
                text = Money.formatMinor(result.amount, Money.resolveCurrency(result.currencyCode, result.currencyNumeric)),
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(20)

            // Receipt fields in a card with a left accent strip.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            ) {
                // IntrinsicSize.Min makes the row as tall as the field column, which gives the
                // fillMaxHeight strip a bounded height to match. Inside the vertically scrolling
                // parent, fillMaxHeight would otherwise have no finite height to fill.
                Row(Modifier.height(IntrinsicSize.Min)) {
                    // A 4dp accent strip: the brand gradient for approved results, and a solid
                    // error colour otherwise.
                    Box(
                        Modifier.width(4.dp).fillMaxHeight().background(
                            if (approved) brandGradient() else SolidColor(statusColor),
                        ),
                    )
                    Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) {
                        Field("Type", result.type.name)
                        // Null parts are dropped before joining, so "VISA" with a null PAN gives
                        // "VISA". When both are null the result is "", which Field then skips.
                        Field("Card", listOfNotNull(result.cardType, result.maskedPan).joinToString(" "))
                        Field("Application", result.applicationLabel)
                        Field("Auth code", result.authorizationCode)
                        Field("RRN", result.rrn)
                        Field("STAN", result.stan)
                        // Shows the code and description combined, or whichever one is present.
                        Field("Host response", hostResponse(result.rawHostResponseCode, result.hostResponseDescription))
                        Field("Read method", result.cardReadingMethod)
                        Field("Transaction ID", result.transactionId)
                    }
                }
            }

            Spacer(24)
            // Copied into a local val so the isNullOrBlank check smart-casts it to String, which
            // lets the lambda below pass a non-null id.
            val txId = result.transactionId
            // The receipt action needs both approval and a non-blank id. Otherwise only a single
            // gradient "New sale" button is shown.
            if (approved && !txId.isNullOrBlank()) {
                GradientButton(
                    "View receipt",
                    onClick = { onViewReceipt(txId, result.type) },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(8)
                OutlinedButton(
                    onClick = onNewSale,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                ) { Text("New sale") }
            } else {
                GradientButton("New sale", onClick = onNewSale, modifier = Modifier.fillMaxWidth())
            }
            Spacer(16)
        }
    }
}

/** One label/value row in the result card, skipped when the value is blank; label in muted onSurfaceVariant. */
@Composable
private fun Field(label: String, value: String?) {
    // Returning early emits nothing, so a missing value leaves no empty row or padding in the
    // card.
    if (value.isNullOrBlank()) return
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Because Compose's Spacer is not imported, every Spacer(n) call in this file resolves here. It
 * produces an n-by-n dp square, so inside the column only its height adds space.
 */
@Composable
private fun Spacer(height: Int) = androidx.compose.foundation.layout.Spacer(Modifier.size(height.dp))

/**
 * Both inputs are trimmed, and blank strings count as absent. For example, code " 05 " with
 * description "Do not honor" gives "05 — Do not honor". A code alone is returned as is, and a
 * description alone is returned trimmed. When both are absent it returns null, which Field skips.
 */
fun hostResponse(code: String?, description: String?): String? {
    val c = code?.trim()?.takeIf { it.isNotBlank() }
    val d = description?.trim()?.takeIf { it.isNotBlank() }
    return when {
        c != null && d != null -> "$c — $d"
        c != null -> c
        else -> d
    }
}
