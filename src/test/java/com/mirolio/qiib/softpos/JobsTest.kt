/*
 * End-to-end Robolectric tests that launch MainActivity and drive the Compose UI by its visible
 * texts. They then check the results in PosController's flows, in TransactionStore and in the
 * shadowed system, such as started intents, permission requests and logs. Each test begins from
 * the state AppTestBase resets before it, and most call ready() to reach an activated terminal.
 * settle() follows any step the SDK answers after a delay. Assertions made before it see
 * in-progress texts; those after it see the outcome.
 */
package com.mirolio.qiib.softpos

import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.mirolio.qiib.softpos.data.TransactionStore
import com.mirolio.qiib.softpos.pos.PosController
import com.mirolio.qiib.softpos.pos.ReceiptState
import com.mirolio.qiib.softpos.pos.SaleState
import com.mirolio.qiib.softpos.pos.SyncState
import com.noqoody.softpos.NoqoodyError
import com.noqoody.softpos.NoqoodyResult
import com.noqoody.softpos.TxType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** One test a job of the app, through MainActivity and PosController. */
class JobsTest : AppTestBase() {
    /**
     * A snapshot of the history PosController currently holds, read without observing it. The
     * tests treat its first entry as the newest.
     */
    private fun history() = PosController.getHistory().value

    @Test
    fun startShowsTheScreenBootstrapDecides() {
        // No grant() was made, so bootstrap stops at the missing location permission.
        launch()
        ui.onNodeWithText("Location permission needed").assertExists()
        TransactionStore.getInstance()
    }

    @Test
    fun developerOptionsBlockUntilTurnedOff() {
        // Setting this global value to 1 turns developer options on. The test expects that gate to
        // be shown before the permission check.
        Settings.Global.putInt(app.contentResolver, "development_settings_enabled", 1)
        val scenario = launch()
        // The gate comes before the missing permissions.
        ui.onNodeWithText("Disable Developer Options").assertExists()
        click("Open Developer Settings")
        scenario.onActivity {
            // The shadow records the intent instead of starting it. The button must aim at the
            // system's developer settings screen.
            assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(it).nextStartedActivity.action)
        }
        // With the setting back at 0, Retry reruns the checks, which now stop at the missing
        // permissions instead.
        Settings.Global.putInt(app.contentResolver, "development_settings_enabled", 0)
        click("Retry")
        ui.onNodeWithText("Location permission needed").assertExists()
    }

    @Test
    fun grantingLocationRerunsBootstrap() {
        val scenario = launch()
        click("Grant permission")
        scenario.onActivity {
            // The shadow records the last permission request the activity made, with its request
            // code.
            val request = shadowOf(it).lastRequestedPermission
            assertEquals(PosController.getRequiredPermissions(), request.requestedPermissions.toList())
            grant()
            // Permissions are granted in the shadow before the callback. The two zero results are
            // PERMISSION_GRANTED for both requested permissions, so bootstrap reruns and reaches
            // activation.
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        }
        settle()
        ui.onNodeWithText("Activate terminal").assertExists()
    }

    @Test
    fun activationFailsOnABadCodeThenSucceeds() {
        grant()
        val scenario = launch()
        // Activate is disabled while the code field is empty.
        ui.onNodeWithText("Activate").assertIsNotEnabled()
        click("Need help? Contact Support")
        scenario.onActivity {
            val mail = shadowOf(it).nextStartedActivity
            // The support link must start a SENDTO intent carrying a mailto URI.
            assertEquals(Intent.ACTION_SENDTO to "mailto:support@acmepay.example", mail.action to mail.dataString)
        }
        // A code containing a letter is refused, and the error text repeats the code as entered.
        type("Activation code", "12a")
        click("Activate")
        settle()
        ui.onNodeWithText("Activation failed: Invalid activation code 12a", substring = true).assertExists()
        type("Activation code", "123456")
        click("Activate")
        // This is checked before settle(): activation is pending until the delayed answer arrives.
        ui.onNodeWithText("Activating…").assertExists()
        settle()
        ui.onNodeWithText("New sale").assertExists()
    }

    @Test
    fun storedActivationBootstrapsOrShowsTheSdkError() {
        // Activating and then closing stores the activation, so the next launch goes straight to
        // the sale screen.
        ready().close()
        val restarted = launch()
        ui.onNodeWithText("New sale").assertExists()
        restarted.close()
        // With NFC removed, bootstrapping the stored activation fails and the error screen shows
        // the reason. Restoring NFC through grant() and pressing Retry recovers.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, false)
        launch()
        ui.onNodeWithText("Terminal error").assertExists()
        ui.onNodeWithText("This device has no NFC reader").assertExists()
        grant()
        click("Retry")
        settle()
        ui.onNodeWithText("New sale").assertExists()
    }

    @Test
    fun saleIsApprovedRecordedAndCounted() {
        ready()
        // With an empty amount the button reads just "Charge" and is disabled.
        ui.onNodeWithText("Charge").assertIsNotEnabled()
        type("Amount", "12.50")
        click("Charge QAR 12.50")
        ui.onNodeWithText("Tap card to pay").assertExists()
        val before = history().size
        // Cancelling while waiting for the card must leave the history size unchanged.
        click("Cancel")
        settle()
        assertEquals(before, history().size)
        sale("12.50")
        ui.onNodeWithText("Transaction Successful").assertExists()
        // 12.50 is recorded as 1250 minor units, as the newest entry in history.
        assertEquals(TxType.SALE.name to 1250L, history().first().let { it.type to it.amountMinor })
        // The recorded sale also waits in the outbox, counted as pending until a sync.
        assertEquals(1, PosController.getOutbox().value?.pending)
    }

    @Test
    fun receiptOpensWithItsFieldsThenCloses() {
        ready()
        sale("12.50")
        click("View receipt")
        // This is checked before settle(): the receipt stays in Loading until the SDK answers.
        assertEquals(ReceiptState.Loading, PosController.getReceipt().value)
        settle()
        // These are the receipt fields for the ready terminal: merchant, status, amount, terminal
        // ID and a masked card number.
        listOf("Merchant M123456", "APPROVED", "QAR 12.50", "T654321", "476173******0119").forEach {
            ui.onNodeWithText(it, substring = true).assertExists()
        }
        click("Done")
        ui.onNodeWithText("View receipt").assertExists()
        // Opening a receipt for an unknown ID ends in the error screen, whose text names that ID.
        PosController.openReceipt("missing", TxType.SALE)
        settle()
        ui.onNodeWithText("Couldn't load receipt").assertExists()
        ui.onNodeWithText("Unknown transaction missing").assertExists()
    }

    @Test
    fun receiptIsSentByEmailAndSms() {
        ready()
        sale("12.50")
        click("View receipt")
        settle()
        // Email and SMS share the Send button and the "Sending…" to "✓ Receipt sent" sequence.
        click("Email")
        type("Email address", "owner@shop.qa")
        click("Send")
        ui.onNodeWithText("Sending…").assertExists()
        settle()
        ui.onNodeWithText("✓ Receipt sent").assertExists()
        click("SMS")
        type("Mobile number (no leading 0)", "55123456")
        click("Send")
        ui.onNodeWithText("Sending…").assertExists()
        settle()
        ui.onNodeWithText("✓ Receipt sent").assertExists()
    }

    @Test
    fun historyListsNewestFirstAndSearches() {
        ready()
        sale("12.50")
        click("New sale")
        sale("3.00")
        click("History")
        ui.onNodeWithText("Transactions · ${history().size}").assertExists()
        // The first SALE row must be the later 3.00 sale, which shows that history lists the
        // newest first.
        ui.onAllNodes(hasText("SALE ·", substring = true))[0].assert(hasText("QAR 3.00", substring = true))
        val first = history().first { it.amountMinor == 1250L }
        // Searching by the first sale's RRN narrows the list to that one row. The test needs that
        // RRN to be non-null.
        type("Search by ID, RRN or card", first.rrn!!)
        ui.onAllNodes(hasText("SALE ·", substring = true)).assertCountEquals(1)
        click("SALE · QAR 12.50")
        ui.onNodeWithText(first.transactionId).assertExists()
    }

    private fun openSale(label: String) {
        click("History")
        click(label, substring = true)
    }

    /**
     * Matches a clickable node with the text [op] inside a dialog. This separates the dialog's
     * confirm button from the same-named button that opened it.
     */
    private fun confirm(op: String) = ui.onNode(hasText(op) and hasClickAction() and hasAnyAncestor(isDialog()))

    @Test
    fun refundAndVoidAreCappedAndRecorded() {
        ready()
        sale("12.50")
        openSale("SALE · QAR 12.50")
        click("Refund")
        ui.onNodeWithText("Full or partial. Max QAR 12.50.").assertExists()
        // 20 is more than the 12.50 maximum, so confirm is disabled. 5 is within the cap.
        ui.onNodeWithText("Refund amount (QAR)").performTextReplacement("20")
        confirm("Refund").assertIsNotEnabled()
        ui.onNodeWithText("Refund amount (QAR)").performTextReplacement("5")
        confirm("Refund").performSemanticsAction(SemanticsActions.OnClick)
        ui.onNodeWithText("Tap card to refund").assertExists()
        settle()
        ui.onNodeWithText("✓ APPROVED").assertExists()
        click("Done")
        openSale("SALE · QAR 12.50")
        click("Void")
        ui.onNodeWithText("Void amount (QAR)").performTextReplacement("7.50")
        confirm("Void").performSemanticsAction(SemanticsActions.OnClick)
        settle()
        ui.onNodeWithText("✓ APPROVED").assertExists()
        // Newest first: the 7.50 void comes before the 5.00 refund, and each is recorded with its
        // own amount in minor units.
        assertEquals(listOf("VOID" to 750L, "REFUND" to 500L), history().take(2).map { it.type to it.amountMinor })
    }

    @Test
    fun reversalNeedsNoCard() {
        ready()
        sale("12.50")
        openSale("SALE · QAR 12.50")
        // A reversal goes straight to progress without a card tap and reverses the full 12.50.
        click("Reversal (offline)")
        ui.onNodeWithText("Reversal in progress…").assertExists()
        settle()
        ui.onNodeWithText("✓ APPROVED").assertExists()
        assertEquals("REVERSAL" to 1250L, history().first().let { it.type to it.amountMinor })
    }

    @Test
    fun syncRunsSilentlyOnResumeAndOnDemand() {
        val scenario = ready()
        sale("12.50")
        // Stopping and resuming the activity runs a sync on resume. The one pending sale becomes
        // synced, and SyncState ends in Idle.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        settle()
        assertEquals(0 to 1, PosController.getOutbox().value!!.let { it.pending to it.synced })
        assertEquals(SyncState.Idle, PosController.getSync().value)
        click("New sale")
        sale("3.00")
        // Only the second sale is pending at this point, so the manual sync reports 1 of 1.
        click("Sync")
        click("Sync now")
        ui.onNodeWithText("Syncing…").assertExists()
        settle()
        ui.onNodeWithText("✓ Synced 1/1").assertExists()
    }

    @Test
    fun settingsShowTheTerminalAndDeactivate() {
        ready()
        click("Settings")
        // Shows the merchant and terminal IDs from the activation and the app version.
        listOf("M123456", "T654321", "1.0.3").forEach { ui.onNodeWithText(it).assertExists() }
        click("Deactivate terminal")
        ui.onNodeWithText("Deactivate terminal?").assertExists()
        click("Deactivate")
        ui.onNodeWithText("Activate terminal").assertExists()
    }

    @Test
    fun pauseAndResumeReachTheSdk() {
        ShadowLog.clear()
        // Dropping to STARTED pauses the activity and returning to RESUMED resumes it. Both must
        // reach the SDK, which logs them at INFO under its tag.
        launch().moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        val sdk = ShadowLog.getLogsForTag("Noqoody/NoqoodyPos").map { it.msg }
        assertEquals(listOf("app in background", "app in foreground"), sdk.takeLast(2))
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("Noqoody/NoqoodyPos").last().type)
    }

    @Test
    fun capabilitiesAnswerForTheBootstrappedTerminal() {
        ready()
        // Capabilities are answered for the terminal activated in ready(). After deactivation the
        // same call fails with NotRegistered.
        val caps = PosController.terminalCapabilities() as NoqoodyResult.Success
        assertEquals("T654321", caps.value.terminalId)
        click("Settings")
        click("Deactivate terminal")
        click("Deactivate")
        assertEquals(NoqoodyResult.Failure(NoqoodyError.NotRegistered), PosController.terminalCapabilities())
    }

    @Test
    fun historySurvivesARestartAndReplacesById() {
        ready()
        sale("12.50")
        val recorded = history().first()
        // restartProcess() rebuilds the store from what it persisted, and the entry must come back
        // equal field by field.
        restartProcess()
        assertEquals(recorded, history().first { it.transactionId == recorded.transactionId })
        val tx = (PosController.sale.value as SaleState.Completed).result
        // Recording a copy with the same transactionId replaces the stored entry rather than
        // adding a second one.
        TransactionStore.getInstance().record(tx.copy(approved = false))
        assertEquals(listOf(false), history().filter { it.transactionId == recorded.transactionId }.map { it.approved })
    }
}
