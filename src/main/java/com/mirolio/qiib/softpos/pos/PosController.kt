package com.mirolio.qiib.softpos.pos

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log

import androidx.core.content.ContextCompat

import com.noqoody.softpos.NoqoodyError
import com.noqoody.softpos.NoqoodyPos
import com.noqoody.softpos.NoqoodyResult
import com.noqoody.softpos.NoqoodyTerminalCapabilities
import com.noqoody.softpos.OutboxCounts
import com.noqoody.softpos.TxResult
import com.noqoody.softpos.TxType
import com.mirolio.qiib.softpos.data.TransactionRecord
import com.mirolio.qiib.softpos.data.TransactionStore

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** App-level POS controls: activation, sale, etc. */
object PosController {

    private const val TAG = "PosController"

    private val requiredPermissions: List<String> = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    fun getRequiredPermissions(): List<String> = requiredPermissions

    /**
     * The state stays Initializing until bootstrap decides the first screen.
     */
    private val _state = MutableStateFlow<TerminalState>(TerminalState.Initializing)
    val state: StateFlow<TerminalState> = _state.asStateFlow()

    private val _sale = MutableStateFlow<SaleState>(SaleState.Idle)
    val sale: StateFlow<SaleState> = _sale.asStateFlow()

    // Receipt view (the v2 receipt document from the SDK).
    private val _receipt = MutableStateFlow<ReceiptState>(ReceiptState.Hidden)
    private val receipt: StateFlow<ReceiptState> = _receipt.asStateFlow()

    // Receipt delivery request status.
    private val _delivery = MutableStateFlow<DeliveryState>(DeliveryState.Idle)
    private val delivery: StateFlow<DeliveryState> = _delivery.asStateFlow()

    // Refund / void / reversal operation status.
    private val _txOp = MutableStateFlow<TxOpState>(TxOpState.Idle)
    private val txOp: StateFlow<TxOpState> = _txOp.asStateFlow()

    private val _outbox = MutableStateFlow<OutboxCounts?>(null)
    private val outbox: StateFlow<OutboxCounts?> = _outbox.asStateFlow()

    private val _sync = MutableStateFlow<SyncState>(SyncState.Idle)
    private val sync: StateFlow<SyncState> = _sync.asStateFlow()

    private fun update(next: TerminalState) {
        Log.i(TAG, "terminal state -> ${next::class.java.simpleName}")
        _state.value = next
    }

    private fun updateSale(next: SaleState) {
        Log.i(TAG, "sale state -> ${next::class.java.simpleName}")
        _sale.value = next
    }

    /** Set by [cancelSale] so a late sale result is dropped. */
    @Volatile
    private var saleCancelled = false

    /** Whether Developer Options is enabled (`development_settings_enabled`). Best-effort. */
    fun isDevOptionsEnabled(context: Context): Boolean = try {
        // Returns false when the setting is absent (default 0) or when reading it throws.
        Settings.Global.getInt(context.contentResolver, "development_settings_enabled", 0) == 1
    } catch (_: Throwable) {
        false
    }

    /**
     * Returns only the permissions not yet granted, in the order listed above. An empty list means
     * all are granted.
     */
    fun missingPermissions(context: Context): List<String> = requiredPermissions.filter {
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }

    /**
     * Decide the first screen.
     *
     * Order:
     *  1. Developer Options enabled on the device → Dev Options gate that blocks the whole app.
     *  2. Missing permissions (FINE/COARSE location) → permissions screen.
     *  3. Activated? no → activation screen; yes → bootstrap session, callback lands on Ready.
     */
    fun bootstrap(activity: Activity) {
        // The order matters: the Developer Options gate wins over missing permissions, and both
        // are checked before activation, so an activated terminal still stops here.
        if (isDevOptionsEnabled(activity)) {
            update(TerminalState.DevOptionsEnabled)
            return
        }
        val missing = missingPermissions(activity)
        if (missing.isNotEmpty()) {
            update(TerminalState.PermissionRequired(missing))
            return
        }
        if (!NoqoodyPos.isActivated(activity)) {
            update(TerminalState.NeedsActivation)
            return
        }
        update(TerminalState.Bootstrapping)
        // NotRegistered from the SDK sends the user back to activation. Any other error ends in
        // Failed with the SDK message.
        NoqoodyPos.bootstrapFromStored(activity) { result ->
            update(
                when (result) {
                    is NoqoodyResult.Success -> TerminalState.Ready(result.value)
                    is NoqoodyResult.Failure -> when (result.error) {
                        is NoqoodyError.NotRegistered -> TerminalState.NeedsActivation
                        else -> TerminalState.Failed(result.error.message)
                    }
                }
            )
        }
    }

    /** Activate with the activation code. */
    fun activate(activity: Activity, code: String) {
        update(TerminalState.Activating)
        // A successful activation runs the full bootstrap again, so the Developer Options and
        // permission checks apply before Ready is reached.
        NoqoodyPos.activate(activity, code) { result ->
            when (result) {
                is NoqoodyResult.Success -> {
                    // Re-bootstrap to land on Ready.
                    bootstrap(activity)
                }
                is NoqoodyResult.Failure -> update(TerminalState.ActivationFailed(result.error.message))
            }
        }
    }

    /** Start a sale for [amountMinor] (smallest monetary unit) — SDK opens the contactless reader. */
    fun startSale(activity: Activity, amountMinor: Long) {
        // Clears any flag left by an earlier cancel whose late result never came. Without this,
        // the first result of this new sale would be swallowed and shown as Idle.
        saleCancelled = false
        updateSale(SaleState.AwaitingCard(amountMinor))
        NoqoodyPos.startSale(
            amountMinor = amountMinor,
            activity = activity,
            30000,
            emptyMap(),
            false,
            onProgress = { progress ->
                Log.i(TAG, "tx progress -> $progress")
                (_sale.value as? SaleState.AwaitingCard)?.let {
                    // Progress is applied only while the sale is still AwaitingCard. Progress
                    // arriving after a cancel, completion or failure is ignored instead of
                    // reviving the reader screen.
                    updateSale(it.copy(progress = progress))
                }
            },
            callback = { result ->
                // After a cancel, the SDK may still deliver a result — ignore it.
                if (saleCancelled) {
                    // The flag is consumed by the first result that arrives after a cancel, so
                    // only one late result is dropped.
                    saleCancelled = false
                    updateSale(SaleState.Idle)
                    return@startSale
                }
                updateSale(
                    when (result) {
                        is NoqoodyResult.Success -> {
                            // Only successful sales are recorded in history and trigger an outbox
                            // refresh. Failures update the sale state only.
                            TransactionStore.getInstance().record(result.value)
                            refreshOutbox(activity)
                            SaleState.Completed(result.value)
                        }
                        is NoqoodyResult.Failure -> SaleState.Failed(result.error.message)
                    }
                )
            }
        )
    }

    /** Cancel the current sale from the reader screen. */
    fun cancelSale(): Boolean {
        // Mark the sale cancelled BEFORE calling the SDK, so a late result is ignored.
        saleCancelled = true
        // The cancelled flag is already set before this call, so a result the SDK delivers during
        // or after the cancel is dropped by the sale callback. The view goes to Idle whether or
        // not the SDK reports the cancel as successful.
        val result = NoqoodyPos.cancelTransaction()
        Log.i(TAG, "cancelSale -> sdk cancelled=$result")
        updateSale(SaleState.Idle)
        return result
    }

    /** Dismiss the result screen and return to idle. */
    fun resetSale() = updateSale(SaleState.Idle)

    /** Capabilities of the activated terminal. */
    fun terminalCapabilities(): NoqoodyResult<NoqoodyTerminalCapabilities> = NoqoodyPos.getTerminalCapabilities()

    fun getReceipt(): StateFlow<ReceiptState> = receipt

    /** Transaction of the open receipt, used when sending it. */
    private var receiptTxId: String? = null
    private var receiptTxType: TxType? = null

    /** The v2 receipt document of a transaction — preview in the app + SMS/email delivery. */
    fun openReceipt(transactionId: String, type: TxType) {
        // These are kept so the email and SMS senders address the same transaction as the shown
        // receipt.
        receiptTxId = transactionId
        receiptTxType = type
        // Clears the Sent or Failed status from a previously opened receipt before the new one
        // loads.
        _delivery.value = DeliveryState.Idle
        Log.i(TAG, "openReceipt $transactionId / $type")
        _receipt.value = ReceiptState.Loading
        NoqoodyPos.getReceiptV2(transactionId, type, language = "en") { result ->
            // A late answer for a receipt that was closed or replaced meanwhile is dropped.
            if (_receipt.value != ReceiptState.Loading || receiptTxId != transactionId || receiptTxType != type) return@getReceiptV2
            _receipt.value = when (result) {
                is NoqoodyResult.Success -> ReceiptState.Loaded(result.value)
                is NoqoodyResult.Failure -> ReceiptState.Error(result.error.message)
            }
        }
    }

    fun closeReceipt() {
        _receipt.value = ReceiptState.Hidden
        _delivery.value = DeliveryState.Idle
    }

    fun getDelivery(): StateFlow<DeliveryState> = delivery

    /** Email the currently-open receipt. */
    fun sendReceiptByEmail(emailAddress: String) {
        val txId = receiptTxId ?: return
        val txType = receiptTxType ?: return
        // Sending is a silent no-op unless a receipt is open and Loaded. In that case the delivery
        // state stays unchanged.
        val r = (receipt.value as? ReceiptState.Loaded)?.receipt ?: return
        _delivery.value = DeliveryState.Sending
        // If the receipt has no terminalId, the value from the raw map is used, and then an empty
        // string. A missing receipt URL is sent as an empty string.
        NoqoodyPos.sendReceiptByEmail(
            transactionId = txId,
            txType = txType,
            emailAddress = emailAddress,
            terminalId = r.terminalId ?: (r.raw["terminalId"] as String?).orEmpty(),
            receiptUrl = r.receiptURL.orEmpty(),
        ) { result -> onDelivery(result) }
    }

    fun sendReceiptBySms(countryCode: String, gsmNumber: String) {
        val txId = receiptTxId ?: return
        val txType = receiptTxType ?: return
        val r = (receipt.value as? ReceiptState.Loaded)?.receipt ?: return
        _delivery.value = DeliveryState.Sending
        // The stan is read from the raw receipt map and defaults to an empty string when it is
        // absent or null.
        NoqoodyPos.sendReceiptBySms(
            transactionId = txId,
            txType = txType,
            countryCode = countryCode,
            gsmNumber = gsmNumber,
            terminalId = r.terminalId ?: (r.raw["terminalId"] as String?).orEmpty(),
            receiptUrl = r.receiptURL.orEmpty(),
            stan = r.raw["stan"] as String? ?: "",
        ) { result -> onDelivery(result) }
    }

    private fun onDelivery(result: NoqoodyResult<Unit>) {
        _delivery.value = when (result) {
            is NoqoodyResult.Success -> DeliveryState.Sent
            is NoqoodyResult.Failure -> DeliveryState.Failed(result.error.message)
        }
    }

    /** History of recorded transactions. */
    fun getHistory(): StateFlow<List<TransactionRecord>> = TransactionStore.getInstance().records

    // -- Refund / void / reversal (one at a time; each returns to Idle via resetTxOp()) --

    fun getTxOp(): StateFlow<TxOpState> = txOp

    /**
     * Refund. [originalTransactionId] = the ID of the original sale,
     * [amountMinor] = the amount to refund.
     */
    fun startRefund(activity: Activity, originalTransactionId: String, amountMinor: Long) {
        beginOp(TxType.REFUND)
        NoqoodyPos.startRefund(
            amountMinor = amountMinor,
            originalTransactionId = originalTransactionId,
            activity = activity,
            onProgress = { progress ->
                Log.i(TAG, "refund progress -> $progress")
                (_txOp.value as? TxOpState.InProgress)?.let {
                    // Progress updates only while the operation is InProgress, so a finished
                    // refund keeps its Completed or Failed state.
                    _txOp.value = it.copy(progress = progress)
                }
            },
            callback = { result ->
                finishOp(result)
                // Refresh outbox counts after a successful refund.
                if (result is NoqoodyResult.Success) refreshOutbox(activity)
            }
        )
    }

    /** Void of the original transaction [originalTransactionId] for [amountMinor]. */
    fun startVoid(activity: Activity, originalTransactionId: String, amountMinor: Long) {
        beginOp(TxType.VOID)
        NoqoodyPos.startVoid(
            amountMinor = amountMinor,
            originalTransactionId = originalTransactionId,
            activity = activity,
            onProgress = { progress ->
                Log.i(TAG, "void progress -> $progress")
                (_txOp.value as? TxOpState.InProgress)?.let {
                    _txOp.value = it.copy(progress = progress)
                }
            },
            callback = { result ->
                finishOp(result)
                if (result is NoqoodyResult.Success) refreshOutbox(activity)
            }
        )
    }

    /** Reversal — no card; takes the original transaction ID. */
    fun startReversal(originalTransactionId: String) {
        beginOp(TxType.REVERSAL)
        NoqoodyPos.startReversal(originalTransactionId) { result -> finishOp(result) }
    }

    /**
     * Each refund, void or reversal ends in Completed or Failed and stays there until this is
     * called.
     */
    fun resetTxOp() { _txOp.value = TxOpState.Idle }

    /** Cancel an in-progress refund/void from the reader screen (sale: [cancelSale]). */
    fun cancelTxOp(): Boolean = NoqoodyPos.cancelTransaction()

    private fun beginOp(type: TxType) {
        Log.i(TAG, "tx op -> $type")
        _txOp.value = TxOpState.InProgress(type)
    }

    private fun finishOp(result: NoqoodyResult<TxResult>) {
        _txOp.value = when (result) {
            is NoqoodyResult.Success -> {
                // Successful refunds, voids and reversals are recorded in the same history as
                // sales.
                TransactionStore.getInstance().record(result.value)
                TxOpState.Completed(result.value)
            }
            is NoqoodyResult.Failure -> TxOpState.Failed(result.error.message)
        }
    }

    fun getOutbox(): StateFlow<OutboxCounts?> = outbox

    fun getSync(): StateFlow<SyncState> = sync

    /** Reload the local outbox counts. */
    fun refreshOutbox(context: Context) {
        // If reading the counts throws, the last known counts stay in place. The value stays null
        // until the first successful read.
        runCatching { NoqoodyPos.getOutboxCounts(context) }
            .onSuccess { _outbox.value = it }
            .onFailure { Log.w(TAG, "getOutboxCounts failed: ${it.message}") }
    }

    /**
     * Flush the outboxes to the server. [showFeedback]=false — a silent
     * flush that doesn't update the sync state.
     */
    fun syncOutbox(context: Context, showFeedback: Boolean = true) {
        // A silent flush leaves the sync state untouched, but the outbox counts are still
        // refreshed once the SDK answers.
        if (showFeedback) _sync.value = SyncState.Syncing
        NoqoodyPos.syncOutbox(context) { result ->
            if (showFeedback) {
                _sync.value = when (result) {
                    is NoqoodyResult.Success -> SyncState.Done(result.value)
                    is NoqoodyResult.Failure -> SyncState.Failed(result.error.message)
                }
            }
            // This runs on both success and failure, since a partial flush can still change the
            // counts.
            refreshOutbox(context)
        }
    }

    /** Sign out — the next [bootstrap] will ask for activation. */
    fun deactivate(activity: Activity) {
        // After sign-out, the sale and receipt views reset, and the terminal state goes straight
        // to NeedsActivation without re-running bootstrap.
        NoqoodyPos.signOut(activity)
        _sale.value = SaleState.Idle
        _receipt.value = ReceiptState.Hidden
        update(TerminalState.NeedsActivation)
    }

    /** Forward app-foreground/background transitions to the SDK. */
    fun onForeground(activity: Activity) {
        NoqoodyPos.onAppForeground(activity)
    }

    fun onBackground() {
        NoqoodyPos.onAppBackground()
    }
}
