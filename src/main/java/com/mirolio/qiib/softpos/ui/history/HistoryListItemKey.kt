/*
 * Turns a per-item key function into a per-index one by looking up each position in the
 * TransactionRecord list.
 */
package com.mirolio.qiib.softpos.ui.history

import com.mirolio.qiib.softpos.data.TransactionRecord

/** @suppress */
internal class HistoryListItemKey(
    private val key: (item: Any) -> Any,
    private val items: List<TransactionRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(
            items[index],
        )
    }
}
