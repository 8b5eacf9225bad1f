/*
 * Four exclusive sale cases, each holding only the data that case needs.
 */
package com.mirolio.qiib.softpos.pos

import com.noqoody.softpos.NoqoodyTxProgress
import com.noqoody.softpos.TxResult

/** Card-tap flow state. */
sealed interface SaleState {
    data object Idle : SaleState
    /**
     * progress defaults to null, so the amount alone can build this case.
     */
    data class AwaitingCard(val amountMinor: Long, val progress: NoqoodyTxProgress? = null) : SaleState
    data class Completed(val result: TxResult) : SaleState
    data class Failed(val message: String) : SaleState
}
