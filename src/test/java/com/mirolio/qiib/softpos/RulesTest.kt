/*
 * Tests the point-of-sale app's rules through its shared state and its screens: the transaction
 * store's order and filtering, the order of the start-up checks, late and cancelled sale results,
 * declined and failed sales, refusals passed up from the SDK, and the receipt's field fallbacks.
 * Most tests start the app with the base class's ready() or launch(), drive PosController or the
 * UI, wait with settle(), and then assert on PosController's state values, on the list from
 * history() or on the text on screen. PosController and TransactionStore are reached as shared
 * instances, so the sale test compares history with a size taken at its start rather than with a
 * fixed number.
 */
package com.mirolio.qiib.softpos

import android.Manifest
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.mirolio.qiib.softpos.data.TransactionStore
import com.mirolio.qiib.softpos.pos.DeliveryState
import com.mirolio.qiib.softpos.pos.PosController
import com.mirolio.qiib.softpos.pos.ReceiptState
import com.mirolio.qiib.softpos.pos.SaleState
import com.mirolio.qiib.softpos.pos.TxOpState
import com.mirolio.qiib.softpos.ui.receipt.ReceiptScreen
import com.noqoody.softpos.NoqoodyReceiptV2
import com.noqoody.softpos.NoqoodyTxProgress
import com.noqoody.softpos.TxResult
import com.noqoody.softpos.TxType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest : AppTestBase() {
    /**
     * Reads the history's current value on each call, so every assertion sees the records made up
     * to that moment rather than a list captured earlier.
     */
    private fun history() = PosController.getHistory().value

    @Test
    fun storeListsNewestFirstKeepsNullsAndSkipsResultsWithoutId() {
        // Arguments are positional: the currency code is null while the numeric code is 840, the
        // ISO 4217 number for USD, and every card field is null.
        val tx = TxResult("old", TxType.SALE, 100, null, "840", true, 5_000, null, null, null, null, null, null, null, null, null)
        val store = TransactionStore.getInstance()
        // Recorded before the older one on purpose: newest-first by insertion would list old
        // first, so the expected new-then-old order (6000 before 5000) can only come from the
        // timestamps.
        store.record(tx.copy(transactionId = "new", timestamp = 6_000))
        store.record(tx)
        // This one has the newest timestamp, 7000, so it would head the list if it were kept; the
        // two-item expectation below shows it is skipped.
        store.record(tx.copy(transactionId = null, timestamp = 7_000))
        assertEquals(listOf("new", "old"), history().map { it.transactionId })
        // Index 1 is the old record, because the list is newest first.
        val old = history()[1]
        assertEquals("USD", old.currency)
        // The four fields that were null in the input must still be null, not filled with
        // defaults.
        assertEquals(listOf(null, null, null, null), listOf(old.maskedPan, old.cardType, old.authCode, old.rrn))
    }

    @Test
    fun bootstrapChecksDeveloperOptionsThenPermissionsThenActivation() {
        // The first scenario is closed before the permission and the setting change, so the launch
        // below is the one that meets them.
        ready().close()
        // Both checks fail at once, so whichever message shows first tells which check runs first.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Settings.Global.putInt(app.contentResolver, "development_settings_enabled", 1)
        launch()
        ui.onNodeWithText("Disable Developer Options").assertExists()
        // Only developer options are turned off and location stays denied, so after Retry the
        // permission message is expected.
        Settings.Global.putInt(app.contentResolver, "development_settings_enabled", 0)
        click("Retry")
        ui.onNodeWithText("Location permission needed").assertExists()
    }

    @Test
    fun aSaleResultAfterACancelIsDroppedAndTheNextSaleCounts() {
        val scenario = ready()
        val before = history().size
        scenario.onActivity { PosController.startSale(it, 700) }
        // The cast below fails the test with a ClassCastException if the sale is no longer
        // AwaitingCard, so this wait must reach GOING_ONLINE without ending the sale.
        settle(1300)
        assertEquals(NoqoodyTxProgress.GOING_ONLINE, (PosController.sale.value as SaleState.AwaitingCard).progress)
        // Too late for the reader: the result still comes, and is dropped.
        assertFalse(PosController.cancelSale())
        // The late result arrives during this wait: the sale must be back at Idle and the history
        // size unchanged, so the result was neither shown nor recorded.
        settle()
        assertEquals(SaleState.Idle, PosController.sale.value)
        assertEquals(before, history().size)
        // Cancelled in time, no result comes; the next sale isn't swallowed.
        scenario.onActivity { PosController.startSale(it, 700) }
        // The sale is cancelled straight after it starts, with no wait, so it has not gone online
        // and the cancel is expected to succeed.
        assertTrue(PosController.cancelSale())
        scenario.onActivity { PosController.startSale(it, 700) }
        settle()
        assertTrue(PosController.sale.value is SaleState.Completed)
        // Three sales were started in this test: the first result was dropped and the second was
        // cancelled, so only the third adds a record (before + 1).
        assertEquals(before + 1, history().size)
    }

    @Test
    fun aDeclinedSaleOffersNoFollowUp() {
        ready()
        // 1.51 is the amount that this test expects to be declined with "Insufficient funds".
        sale("1.51")
        ui.onNodeWithText("Insufficient funds").assertExists()
        click("History")
        click("SALE · QAR 1.51", substring = true)
        ui.onNodeWithText("Follow-up operations are only available on approved sales.").assertExists()
        ui.onNodeWithText("Refund").assertDoesNotExist()
    }

    @Test
    fun aFailedSaleShowsItsMessage() {
        ready()
        // The app is sent to the background before the sale, so the sale must fail with the
        // foreground message instead of reaching the card reader.
        PosController.onBackground()
        sale("2.00")
        ui.onNodeWithText("The card reader works only while the app is in the foreground").assertExists()
        click("New sale")
        // "Charge" showing means New sale led back to entering an amount.
        ui.onNodeWithText("Charge").assertExists()
    }

    @Test
    fun theSdkRefusesABadAddressAndAnUnknownSale() {
        val scenario = ready()
        sale("12.50")
        click("View receipt")
        settle()
        click("Email")
        // The address has no @, so it is refused and its text is echoed in the message checked
        // below.
        type("Email address", "owner.shop.qa")
        click("Send")
        settle()
        ui.onNodeWithText("✗ Invalid e-mail address: owner.shop.qa").assertExists()
        // No recorded sale has the id "missing", so the refund fails and its message reaches
        // getTxOp().
        scenario.onActivity { PosController.startRefund(it, "missing", 100) }
        settle()
        assertEquals(TxOpState.Failed("Unknown transaction missing"), PosController.getTxOp().value)
    }

    @Test
    fun receiptFieldsFallBackToTheTypedValues() {
        launch().onActivity {
            it.setContent {
                ReceiptScreen(
                    ReceiptState.Loaded(NoqoodyReceiptV2(mapOf("merchantInfo" to "414", "authCode" to " "), "QAR 5.00", "A1", "T9", null)),
                    DeliveryState.Idle, {}, {}, { _, _ -> },
                )
            }
        }
        ui.waitForIdle()
        // Odd-length hex decodes to nothing: the card's title is the plain one, as the bar's.
        ui.onAllNodesWithText("Receipt").assertCountEquals(2)
        // The raw map has no amount or terminalId entry, so the typed values QAR 5.00 and T9 are
        // shown.
        ui.onNodeWithText("QAR 5.00").assertExists()
        ui.onNodeWithText("T9").assertExists()
        // A blank raw value wins over the typed one and hides the row.
        ui.onNodeWithText("A1").assertDoesNotExist()
    }
}
