/*
 * Shows the sync screen: three count cards for pending, synced and failed outbox items, a button
 * that starts a sync, and a note with the last sync result. The caller supplies the nullable
 * counts and the current SyncState, and handles taps through onSyncNow. Stat draws each count and
 * Note draws the result line.
 */
package com.mirolio.qiib.softpos.ui.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.noqoody.softpos.OutboxCounts
import com.mirolio.qiib.softpos.pos.SyncState
import com.mirolio.qiib.softpos.ui.common.GradientButton
import com.mirolio.qiib.softpos.ui.common.PosScaffold
import com.mirolio.qiib.softpos.ui.theme.SuccessGreen

@Composable
fun SyncScreen(outbox: OutboxCounts?, sync: SyncState, onSyncNow: () -> Unit, modifier: Modifier = Modifier) {
    // The padding p comes from PosScaffold and is applied before the fixed 24dp inset.
    PosScaffold(title = "Sync", modifier = modifier) { p ->
        Column(Modifier.fillMaxSize().padding(p).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Backend sync", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(
                "Completed sales are pushed to Noqoody automatically. Drain anything pending here.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp)
            )

            Spacer(Modifier.size(24.dp))

            // Each card gets weight 1f, so the three share the row width equally after the two
            // 12dp gaps.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // When outbox is null, every Stat gets null and shows a dash instead of a number.
                Stat("Pending", outbox?.pending, MaterialTheme.colorScheme.primary, Modifier.weight(1f))
                Stat("Synced", outbox?.synced, SuccessGreen, Modifier.weight(1f))
                Stat("Failed", outbox?.failed, MaterialTheme.colorScheme.error, Modifier.weight(1f))
            }

            Spacer(Modifier.size(24.dp))
            // Only the Syncing state disables the button and changes its label. Done, Failed and
            // any other state leave it enabled, so the user can start another sync.
            val syncing = sync is SyncState.Syncing
            GradientButton(if (syncing) "Syncing…" else "Sync now", onSyncNow, enabled = !syncing, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.size(12.dp))
            // Done shows synced over attempted: a summary with synced 3 and attempted 5 reads "✓
            // Synced 3/5". Failed shows its message, and any other state adds nothing below the
            // button.
            when (val s = sync) {
                is SyncState.Done -> Note("✓ Synced ${s.summary.synced}/${s.summary.attempted}", SuccessGreen)
                is SyncState.Failed -> Note("✗ ${s.message}", MaterialTheme.colorScheme.error)
                else -> {}
            }
        }
    }
}

/**
 * Draws a card with the value in large bold text in the given color and the label beneath it.
 */
@Composable
private fun Stat(label: String, value: Int?, color: Color, modifier: Modifier) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(Modifier.fillMaxWidth().padding(vertical = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // A null value shows an em dash rather than 0, so an unknown count looks different
            // from a real zero.
            Text(value?.toString() ?: "—", fontSize = 30.sp, fontWeight = FontWeight.Bold, color = color)
            Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Draws one line of body text in the given color, used for the sync result.
 */
@Composable
private fun Note(text: String, color: Color) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = color)
}
