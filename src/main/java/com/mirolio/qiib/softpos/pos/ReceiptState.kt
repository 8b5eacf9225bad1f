/*
 * Four exclusive cases of the receipt display; being sealed, a when over them can cover all four
 * without an else branch.
 */
package com.mirolio.qiib.softpos.pos

import com.noqoody.softpos.NoqoodyReceiptV2

/** State of the receipt display. */
sealed interface ReceiptState {
    data object Hidden : ReceiptState
    data object Loading : ReceiptState
    data class Loaded(val receipt: NoqoodyReceiptV2) : ReceiptState
    data class Error(val message: String) : ReceiptState
}
