/*
 * Stand-in for the Noqoody SoftPOS payment SDK (a contactless card reader, the acquirer's host and
 * the provider's backend), which no registry serves. It does their work plainly on the device:
 * the activation and a ledger of transactions are kept in the app's private storage, a card tap is
 * played through onProgress with short delays, the test host approves every operation except a
 * sale whose amount ends in .51 (insufficient funds), and syncing marks the ledger's entries sent.
 * Only the members the app calls; every answer is posted to the main thread.
 */
package com.noqoody.softpos

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

object NoqoodyPos {
    private const val TAG = "NoqoodyPos"
    private const val STEP_MS = 400L

    private var logger: ((Int, String, String, Throwable?) -> Unit)? = null
    private lateinit var app: Context
    private var terminal: ActivatedTerminal? = null
    private var foreground = false

    /** The card operation in flight; a cancel or its answer clears it. */
    private var inFlight: Any? = null
    /** Once the operation has gone online it can no longer be cancelled. */
    private var online = false

    /** Where the SDK writes its log lines. */
    fun setLogger(sink: (priority: Int, tag: String, msg: String, e: Throwable?) -> Unit) {
        logger = sink
    }

    private fun log(msg: String) {
        logger?.invoke(Log.INFO, TAG, msg, null)
    }

    private fun store(context: Context? = null): SharedPreferences {
        if (context != null) app = context.applicationContext
        return app.getSharedPreferences("noqoody-softpos", Context.MODE_PRIVATE)
    }

    private fun <T> answer(callback: (NoqoodyResult<T>) -> Unit, result: NoqoodyResult<T>, delayMs: Long = 0) {
        Handler(Looper.getMainLooper()).postDelayed({ callback(result) }, delayMs)
    }

    private fun rejected(message: String): NoqoodyResult<Nothing> {
        log(message)
        return NoqoodyResult.Failure(NoqoodyError.Rejected(message))
    }

    /** True in any process of the app but its main one. */
    fun isSpecialProcess(context: Context): Boolean {
        store(context)
        return Application.getProcessName().let { it != null && it != context.packageName }
    }

    fun isActivated(context: Context): Boolean = store(context).contains("terminalId")

    /** Activates with the six-digit one-time code; the acquirer's IDs are derived from it. */
    fun activate(context: Context, code: String, callback: (NoqoodyResult<ActivatedTerminal>) -> Unit) {
        if (!code.matches(Regex("\\d{6}"))) return answer(callback, rejected("Invalid activation code $code: it has six digits"))
        val t = ActivatedTerminal(acquirerMerchantId = "M$code", acquirerTerminalId = "T${code.reversed()}")
        store(context).edit().putString("merchantId", t.acquirerMerchantId).putString("terminalId", t.acquirerTerminalId).apply()
        log("activated terminal ${t.acquirerTerminalId}")
        answer(callback, NoqoodyResult.Success(t), STEP_MS)
    }

    fun bootstrapFromStored(context: Context, callback: (NoqoodyResult<ActivatedTerminal>) -> Unit) {
        val s = store(context)
        val terminalId = s.getString("terminalId", null)
            ?: return answer(callback, NoqoodyResult.Failure(NoqoodyError.NotRegistered))
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)) {
            return answer(callback, rejected("This device has no NFC reader"))
        }
        val t = ActivatedTerminal(s.getString("merchantId", null).orEmpty(), terminalId)
        terminal = t
        answer(callback, NoqoodyResult.Success(t), STEP_MS)
    }

    fun signOut(context: Context) {
        store(context).edit().remove("merchantId").remove("terminalId").apply()
        terminal = null
        inFlight = null
        log("signed out")
    }

    fun getTerminalCapabilities(): NoqoodyResult<NoqoodyTerminalCapabilities> =
        terminal?.let { NoqoodyResult.Success(NoqoodyTerminalCapabilities(it.acquirerTerminalId, TxType.entries)) }
            ?: NoqoodyResult.Failure(NoqoodyError.NotRegistered)

    fun onAppForeground(activity: Activity) {
        foreground = true
        log("app in foreground")
    }

    fun onAppBackground() {
        foreground = false
        log("app in background")
    }

    /** A sale; the tap always ends within [timeoutMs], and [metadata] and [allowOffline] change nothing here. */
    fun startSale(
        amountMinor: Long,
        activity: Activity,
        timeoutMs: Int,
        metadata: Map<String, String>,
        allowOffline: Boolean,
        onProgress: (NoqoodyTxProgress) -> Unit,
        callback: (NoqoodyResult<TxResult>) -> Unit,
    ) = tap(activity, TxType.SALE, amountMinor, null, onProgress, callback)

    fun startRefund(
        amountMinor: Long,
        originalTransactionId: String,
        activity: Activity,
        onProgress: (NoqoodyTxProgress) -> Unit,
        callback: (NoqoodyResult<TxResult>) -> Unit,
    ) = tap(activity, TxType.REFUND, amountMinor, originalTransactionId, onProgress, callback)

    fun startVoid(
        amountMinor: Long,
        originalTransactionId: String,
        activity: Activity,
        onProgress: (NoqoodyTxProgress) -> Unit,
        callback: (NoqoodyResult<TxResult>) -> Unit,
    ) = tap(activity, TxType.VOID, amountMinor, originalTransactionId, onProgress, callback)

    /** Reverses the whole sale, with no card. */
    fun startReversal(originalTransactionId: String, callback: (NoqoodyResult<TxResult>) -> Unit) {
        if (terminal == null) return answer(callback, NoqoodyResult.Failure(NoqoodyError.NotRegistered))
        val amount = find(ledger(), originalTransactionId, TxType.SALE)?.getLong("amount") ?: 0L
        refusal(TxType.REVERSAL, amount, originalTransactionId)?.let { return answer(callback, rejected(it)) }
        answer(callback, NoqoodyResult.Success(complete(TxType.REVERSAL, amount, originalTransactionId, card = false)), STEP_MS)
    }

    /** Stops the card operation in flight: false when there is none or it has already gone online. */
    fun cancelTransaction(): Boolean {
        if (inFlight == null || online) return false
        inFlight = null
        log("card operation cancelled")
        return true
    }

    private fun tap(
        context: Context,
        type: TxType,
        amountMinor: Long,
        originalId: String?,
        onProgress: (NoqoodyTxProgress) -> Unit,
        callback: (NoqoodyResult<TxResult>) -> Unit,
    ) {
        store(context)
        if (terminal == null) return answer(callback, NoqoodyResult.Failure(NoqoodyError.NotRegistered))
        val refused = if (!foreground) "The card reader works only while the app is in the foreground" else refusal(type, amountMinor, originalId)
        if (refused != null) return answer(callback, rejected(refused))
        // A new operation supersedes one still in flight: the old one's steps find it gone.
        val op = Any()
        inFlight = op
        online = false
        log("$type of $amountMinor: waiting for a card")
        val steps = listOf(NoqoodyTxProgress.CARD_DETECTED, NoqoodyTxProgress.CARD_READ_SUCCESS, NoqoodyTxProgress.GOING_ONLINE)
        val main = Handler(Looper.getMainLooper())
        steps.forEachIndexed { i, step ->
            main.postDelayed({
                if (inFlight === op) {
                    online = step == NoqoodyTxProgress.GOING_ONLINE
                    onProgress(step)
                }
            }, STEP_MS * (i + 1))
        }
        main.postDelayed({
            if (inFlight === op) {
                inFlight = null
                callback(NoqoodyResult.Success(complete(type, amountMinor, originalId, card = true)))
            }
        }, STEP_MS * (steps.size + 1))
    }

    /** Why the host refuses the operation, or null. A follow-up names a sale in the ledger. */
    private fun refusal(type: TxType, amountMinor: Long, originalId: String?): String? {
        val entries = ledger()
        val sale = originalId?.let { id -> find(entries, id, TxType.SALE) ?: return "Unknown transaction $id" }
        if (amountMinor <= 0) return "Invalid amount"
        if (sale == null) return null
        val followUps = entries.filter { it.optString("originalId") == originalId }
        if (type != TxType.REFUND && followUps.any { it.getString("type") != TxType.REFUND.name }) {
            return "Transaction $originalId is already voided or reversed"
        }
        val left = if (sale.getBoolean("approved")) sale.getLong("amount") - followUps.sumOf { it.getLong("amount") } else 0L
        if (amountMinor > left) return "Amount exceeds the ${amountText(left)} left on transaction $originalId"
        return null
    }

    /** The host's answer, written to the ledger. */
    private fun complete(type: TxType, amountMinor: Long, originalId: String?, card: Boolean): TxResult {
        val entries = ledger()
        val t = terminal!!
        val now = System.currentTimeMillis()
        val stan = "%06d".format(entries.size + 1)
        val approved = !(type == TxType.SALE && amountMinor % 100 == 51L)
        val result = TxResult(
            transactionId = UUID.randomUUID().toString(),
            type = type,
            amount = amountMinor,
            currencyCode = "QAR",
            currencyNumeric = "634",
            approved = approved,
            timestamp = now,
            maskedPan = "476173******0119",
            cardType = "VISA",
            applicationLabel = "VISA CREDIT",
            authorizationCode = if (approved) "%06d".format(Random.nextInt(1_000_000)) else null,
            rrn = SimpleDateFormat("yyDDDHH", Locale.US).format(Date(now)) + stan.takeLast(5),
            stan = stan,
            rawHostResponseCode = if (approved) "00" else "51",
            hostResponseDescription = if (approved) "Approved" else "Insufficient funds",
            cardReadingMethod = if (card) "CONTACTLESS" else null,
        )
        val entry = JSONObject()
            .put("transactionId", result.transactionId).put("type", type.name).put("amount", amountMinor)
            .put("approved", approved).put("timestamp", now).put("originalId", originalId)
            .put("merchantId", t.acquirerMerchantId).put("terminalId", t.acquirerTerminalId)
            .put("maskedPan", result.maskedPan).put("cardType", result.cardType).put("applicationLabel", result.applicationLabel)
            .put("authCode", result.authorizationCode).put("stan", stan).put("transactionMethod", if (card) "Contactless" else "No card")
            .put("synced", false)
        save(entries + entry)
        log("$type ${result.transactionId}: ${result.hostResponseDescription}")
        return result
    }

    fun getReceiptV2(transactionId: String, type: TxType, language: String, callback: (NoqoodyResult<NoqoodyReceiptV2>) -> Unit) {
        val e = find(ledger(), transactionId, type) ?: return answer(callback, rejected("Unknown transaction $transactionId"))
        val amount = amountText(e.getLong("amount"))
        val raw = mutableMapOf(
            "merchantInfo" to "Merchant ${e.getString("merchantId")}".toByteArray().joinToString("") { "%02x".format(it) },
            "approvedStatus" to if (e.getBoolean("approved")) "APPROVED" else "DECLINED",
            "amount" to amount,
            "transactionDateTime" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(e.getLong("timestamp"))),
            "batchNo" to "000001",
            "applicationId" to "A0000000031010",
        )
        listOf("transactionId", "cardType", "maskedPan", "authCode", "stan", "applicationLabel", "transactionMethod", "merchantId", "terminalId")
            .filter(e::has).forEach { raw[it] = e.getString(it) }
        answer(callback, NoqoodyResult.Success(NoqoodyReceiptV2(raw, amount, raw["authCode"], raw["terminalId"], null)), STEP_MS)
    }

    fun sendReceiptByEmail(
        transactionId: String,
        txType: TxType,
        emailAddress: String,
        terminalId: String,
        receiptUrl: String,
        callback: (NoqoodyResult<Unit>) -> Unit,
    ) {
        if (!emailAddress.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) return answer(callback, rejected("Invalid e-mail address: $emailAddress"))
        deliver(transactionId, txType, emailAddress, callback)
    }

    fun sendReceiptBySms(
        transactionId: String,
        txType: TxType,
        countryCode: String,
        gsmNumber: String,
        terminalId: String,
        receiptUrl: String,
        stan: String,
        callback: (NoqoodyResult<Unit>) -> Unit,
    ) {
        if (listOf(countryCode, gsmNumber).any { it.isEmpty() || !it.all(Char::isDigit) }) {
            return answer(callback, rejected("Invalid phone number: +$countryCode $gsmNumber"))
        }
        deliver(transactionId, txType, "+$countryCode$gsmNumber", callback)
    }

    private fun deliver(transactionId: String, type: TxType, to: String, callback: (NoqoodyResult<Unit>) -> Unit) {
        val entries = ledger()
        val e = find(entries, transactionId, type) ?: return answer(callback, rejected("Unknown transaction $transactionId"))
        e.put("deliveries", (e.optJSONArray("deliveries") ?: JSONArray()).put(to))
        save(entries)
        log("receipt of $transactionId sent to $to")
        answer(callback, NoqoodyResult.Success(Unit), STEP_MS)
    }

    fun getOutboxCounts(context: Context): OutboxCounts {
        val entries = ledger(context)
        val synced = entries.count { it.getBoolean("synced") }
        return OutboxCounts(pending = entries.size - synced, synced = synced, failed = 0)
    }

    /** Sends every pending ledger entry to the backend, which takes them all. */
    fun syncOutbox(context: Context, callback: (NoqoodyResult<SyncSummary>) -> Unit) {
        if (!isActivated(context)) return answer(callback, NoqoodyResult.Failure(NoqoodyError.NotRegistered))
        val entries = ledger()
        val pending = entries.filterNot { it.getBoolean("synced") }
        pending.forEach { it.put("synced", true) }
        save(entries)
        log("synced ${pending.size} transactions")
        answer(callback, NoqoodyResult.Success(SyncSummary(attempted = pending.size, synced = pending.size)), STEP_MS)
    }

    private fun ledger(context: Context? = null): List<JSONObject> {
        val a = JSONArray(store(context).getString("ledger", "[]"))
        return List(a.length()) { a.getJSONObject(it) }
    }

    private fun save(entries: List<JSONObject>) {
        store().edit().putString("ledger", JSONArray(entries).toString()).apply()
    }

    private fun find(entries: List<JSONObject>, transactionId: String, type: TxType) =
        entries.firstOrNull { it.getString("transactionId") == transactionId && it.getString("type") == type.name }

    private fun amountText(minor: Long) = "QAR %d.%02d".format(minor / 100, minor % 100)
}
