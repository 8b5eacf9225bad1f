/*
 * Builds the main screen: a Scaffold whose bottom NavigationBar has one item per Tab entry, with a
 * body that shows the screen for the selected tab. Tapping an item writes that tab into local
 * Compose state, which recomposes the when block and swaps the body. Screen state comes from
 * PosController flows collected inside each branch. Actions either call PosController directly or
 * go out through the callbacks the caller supplies.
 */
package com.mirolio.qiib.softpos.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.noqoody.softpos.ActivatedTerminal
import com.noqoody.softpos.TxType
import com.mirolio.qiib.softpos.pos.PosController
import com.mirolio.qiib.softpos.ui.history.HistoryRoot
import com.mirolio.qiib.softpos.ui.sale.SaleRoot
import com.mirolio.qiib.softpos.ui.settings.SettingsScreen
import com.mirolio.qiib.softpos.ui.sync.SyncScreen

/**
 * Bottom-nav shell wrapping each tab's screen in a Scaffold. The
 * current tab is local state — no NavController for 4 leaf
 * screens. Sale, History, and Sync read straight from
 * PosController's StateFlows so every screen renders from the
 * same source of truth.
 *
 * The Sync tab refreshes the outbox counts when first shown, so
 * the queue is current without a manual tap.
 */
@Composable
fun MainTabs(
    terminal: ActivatedTerminal,
    appVersion: String,
    onStartSale: (Long) -> Unit,
    onRefund: (String, Long) -> Unit,
    onVoid: (String, Long) -> Unit,
    onViewReceipt: (String, TxType) -> Unit,
    onSyncNow: () -> Unit,
    onRefreshOutbox: () -> Unit,
    onDeactivate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The choice is held with remember, so it lasts only while MainTabs stays in composition; a
    // fresh composition opens on TERMINAL.
    var currentTab by remember { mutableStateOf(Tab.TERMINAL) }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            NavigationBar {
                // Bar order follows the declaration order of the Tab entries, and each item's
                // label doubles as its icon's content description.
                Tab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = currentTab == tab,
                        onClick = { currentTab = tab },
                        icon = {
                            Icon(
                                painter = painterResource(tab.icon),
                                contentDescription = tab.label,
                                modifier = Modifier.size(24.dp),
                            )
                        },
                        label = { Text(tab.label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = MaterialTheme.colorScheme.primary,
                            selectedTextColor = MaterialTheme.colorScheme.primary,
                            indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                        ),
                    )
                }
            }
        },
    ) { padding ->
        val contentModifier = Modifier
            .fillMaxSize()
            .padding(padding)
        // Only the selected branch is composed, so the flows of hidden tabs are not collected, and
        // collection restarts from the current value when a tab is selected again. contentModifier
        // carries the Scaffold padding so each screen sits clear of the bottom bar.
        when (currentTab) {
            Tab.TERMINAL -> {
                val sale = PosController.sale.collectAsState().value
                // Starting a sale goes out to the caller with a Long value, while cancel and reset
                // call PosController directly.
                SaleRoot(
                    state = sale,
                    onStart = onStartSale,
                    onCancel = PosController::cancelSale,
                    onReset = PosController::resetSale,
                    onViewReceipt = onViewReceipt,
                    modifier = contentModifier,
                )
            }
            Tab.HISTORY -> {
                val entries = PosController.getHistory().collectAsState().value
                val txOp = PosController.getTxOp().collectAsState().value
                // Records and the in-progress transaction operation come from two separate flows.
                // Refund and void go out through caller callbacks, while reversal, cancel and
                // reset act on PosController directly.
                HistoryRoot(
                    records = entries,
                    txOp = txOp,
                    onRefund = onRefund,
                    onVoid = onVoid,
                    onReversal = { id -> PosController.startReversal(id) },
                    onCancelOp = PosController::cancelTxOp,
                    onResetOp = PosController::resetTxOp,
                    modifier = contentModifier,
                )
            }
            // This branch leaves composition whenever another tab is chosen, so the LaunchedEffect
            // below runs again each time Sync is selected, not only on the first visit.
            Tab.SYNC -> {
                // Refresh the outbox counts when the tab is first shown.
                LaunchedEffect(Unit) { onRefreshOutbox() }
                val outbox = PosController.getOutbox().collectAsState().value
                val sync = PosController.getSync().collectAsState().value
                SyncScreen(
                    outbox = outbox,
                    sync = sync,
                    onSyncNow = onSyncNow,
                    modifier = contentModifier,
                )
            }
            Tab.SETTINGS -> {
                // Settings collects no flows and renders only from the terminal and appVersion
                // passed into MainTabs.
                SettingsScreen(
                    terminal = terminal,
                    appVersion = appVersion,
                    onDeactivate = onDeactivate,
                    modifier = contentModifier,
                )
            }
        }
    }
}
