/*
 * A function that accepts any item and returns null for every input.
 */
package com.mirolio.qiib.softpos.ui.history

/** @suppress */
internal object HistoryListNullKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
