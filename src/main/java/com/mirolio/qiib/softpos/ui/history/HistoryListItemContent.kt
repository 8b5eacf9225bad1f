package com.mirolio.qiib.softpos.ui.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.mirolio.qiib.softpos.data.TransactionRecord

/** @suppress */
internal class HistoryListItemContent(
    private val items: List<TransactionRecord>,
    private val onSelect: (TransactionRecord) -> Unit,
) {
    // Renders one history row for the item at the given position.
    @Composable
    operator fun LazyItemScope.invoke(
        index: Int,
    ) {
        // The index must lie within items. Every row is given the same onSelect callback.
        TxRow(
            items[index],
            onSelect,
        )
    }
}
