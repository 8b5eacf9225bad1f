package com.mirolio.qiib.softpos.data

/** One logged transaction, mirrored from the SDK's [TxResult]. */
data class TransactionRecord(
    val transactionId: String,
    val type: String,
    val amountMinor: Long,
    val currency: String?,
    val approved: Boolean,
    val timestamp: Long,
    val maskedPan: String?,
    val cardType: String?,
    val authCode: String?,
    val rrn: String?,
)
