/*
 * Models one transaction operation as idle, running, completed with a TxResult, or failed with a
 * message.
 */
package com.mirolio.qiib.softpos.pos

import com.noqoody.softpos.NoqoodyTxProgress
import com.noqoody.softpos.TxResult
import com.noqoody.softpos.TxType

/** High-level lifecycle of a single transaction operation. */
sealed interface TxOpState {
    data object Idle : TxOpState
    /**
     * Progress defaults to null, so only the type is required.
     */
    data class InProgress(val type: TxType, val progress: NoqoodyTxProgress? = null) : TxOpState
    data class Completed(val result: TxResult) : TxOpState
    data class Failed(val message: String) : TxOpState
}
