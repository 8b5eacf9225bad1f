/*
 * Stand-in for the Noqoody SoftPOS payment SDK, which no registry serves: the types that the app
 * reads, with only the members it uses. See NoqoodyPos.kt and the README.
 */
package com.noqoody.softpos

/** The answer of every SDK call: a value or an error. */
sealed interface NoqoodyResult<out T> {
    data class Success<out T>(val value: T) : NoqoodyResult<T>
    data class Failure(val error: NoqoodyError) : NoqoodyResult<Nothing>
}

sealed class NoqoodyError(val message: String) {
    /** No activation is stored, or the terminal has not been bootstrapped from it. */
    data object NotRegistered : NoqoodyError("Terminal is not activated")
    /** The request was refused; [message] says why. */
    class Rejected(message: String) : NoqoodyError(message)
}

data class ActivatedTerminal(val acquirerMerchantId: String, val acquirerTerminalId: String)

data class NoqoodyTerminalCapabilities(val terminalId: String, val supportedTypes: List<TxType>)

data class OutboxCounts(val pending: Int, val synced: Int, val failed: Int)

data class SyncSummary(val attempted: Int, val synced: Int)

enum class TxType { SALE, REFUND, VOID, REVERSAL }

/** Card-reader events of a card operation, in the order a tap may raise them. */
enum class NoqoodyTxProgress {
    CARD_DETECTED, CARD_READ_SUCCESS, CARD_READ_FAIL, CARD_STILL_PRESENT, CARD_REMOVED, GOING_ONLINE,
}

data class TxResult(
    val transactionId: String?,
    val type: TxType,
    val amount: Long,
    val currencyCode: String?,
    val currencyNumeric: String?,
    val approved: Boolean,
    val timestamp: Long,
    val maskedPan: String?,
    val cardType: String?,
    val applicationLabel: String?,
    val authorizationCode: String?,
    val rrn: String?,
    val stan: String?,
    val rawHostResponseCode: String?,
    val hostResponseDescription: String?,
    val cardReadingMethod: String?,
)

/** The v2 receipt document: typed fields, and every receipt field by name in [raw]. */
data class NoqoodyReceiptV2(
    val raw: Map<String, String>,
    val amount: String?,
    val authCode: String?,
    val terminalId: String?,
    val receiptURL: String?,
)
