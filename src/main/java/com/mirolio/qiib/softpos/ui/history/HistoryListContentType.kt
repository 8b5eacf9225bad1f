/*
 * Turns a per-item content-type function into a per-index one by passing it the TransactionRecord
 * at that position.
 */
package com.mirolio.qiib.softpos.ui.history

import com.mirolio.qiib.softpos.data.TransactionRecord

/** @suppress */
internal class HistoryListContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<TransactionRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(
            items[index],
        )
    }
}
