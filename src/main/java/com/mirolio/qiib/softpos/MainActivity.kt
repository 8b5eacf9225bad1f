/*
 * Hosts the terminal's Compose UI and passes user actions to PosController. The screen is chosen
 * from PosController.state. Until the state is Ready, TerminalScreen handles retry, permission
 * requests, developer settings and activation. Once Ready, a receipt that is not Hidden takes over
 * the screen; otherwise MainTabs offers sale, refund, void, receipt viewing, outbox sync and
 * deactivation. Bootstrap runs on creation and again when the permission dialog returns, and the
 * lifecycle callbacks tell the controller when the app enters or leaves the foreground.
 */
package com.mirolio.qiib.softpos

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.mirolio.qiib.softpos.pos.PosController
import com.mirolio.qiib.softpos.pos.ReceiptState
import com.mirolio.qiib.softpos.pos.TerminalState
import com.mirolio.qiib.softpos.ui.MainTabs
import com.mirolio.qiib.softpos.ui.receipt.ReceiptScreen
import com.mirolio.qiib.softpos.ui.terminal.TerminalScreen
import com.mirolio.qiib.softpos.ui.theme.QiibTheme

class MainActivity : AppCompatActivity() {

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. The callback ignores the grant results and just reruns bootstrap, so
     * the controller checks the permissions again itself.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { PosController.bootstrap(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            QiibTheme {
                val state by PosController.state.collectAsState()
                if (state is TerminalState.Ready) {
                    // The receipt flow is collected only while Ready, and the delivery flow only
                    // while a receipt is visible. Each subscription therefore exists only while
                    // its screen can be shown.
                    val receipt by PosController.getReceipt().collectAsState()
                    if (receipt !is ReceiptState.Hidden) {
                        val delivery by PosController.getDelivery().collectAsState()
                        ReceiptScreen(
                            receipt = receipt,
                            delivery = delivery,
                            onClose = { PosController.closeReceipt() },
                            onEmail = { email -> PosController.sendReceiptByEmail(email) },
                            onSms = { country, number -> PosController.sendReceiptBySms(country, number) },
                        )
                    } else MainTabs(
                        terminal = (state as TerminalState.Ready).terminal,
                        appVersion = "1.0.3",
                        onStartSale = { amt -> PosController.startSale(this, amt) },
                        onRefund = { ref, amt -> PosController.startRefund(this, ref, amt) },
                        onVoid = { ref, amt -> PosController.startVoid(this, ref, amt) },
                        onViewReceipt = { tx, type -> PosController.openReceipt(tx, type) },
                        onSyncNow = { PosController.syncOutbox(this) },
                        onRefreshOutbox = { PosController.refreshOutbox(this) },
                        onDeactivate = { PosController.deactivate(this) },
                    )
                } else TerminalScreen(
                    state = state,
                    onRetry = { PosController.bootstrap(this) },
                    onOpenDevSettings = {
                        startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
                    },
                    onRequestPermission = {
                        permissionLauncher.launch(
                            PosController.getRequiredPermissions().toTypedArray(),
                        )
                    },
                    onActivate = { code -> PosController.activate(this, code) },
                )
            }
        }
        // Runs on every onCreate, including recreations. The permission callback and
        // TerminalScreen's onRetry call bootstrap again.
        PosController.bootstrap(this)
    }

    override fun onResume() {
        super.onResume()
        PosController.onForeground(this)
        // The outbox is refreshed and then synced only when the terminal is already Ready.
        // showFeedback = false makes this a silent sync.
        if (PosController.state.value is TerminalState.Ready) {
            PosController.refreshOutbox(this)
            PosController.syncOutbox(this, showFeedback = false)
        }
    }

    override fun onPause() {
        // The controller is told it is going to the background before super.onPause. In onResume,
        // onForeground is called after super.onResume.
        PosController.onBackground()
        super.onPause()
    }
}
