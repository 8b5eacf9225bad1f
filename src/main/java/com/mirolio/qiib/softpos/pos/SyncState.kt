/*
 * Four exclusive sync cases; only Done carries a summary and only Failed a message.
 */
package com.mirolio.qiib.softpos.pos

import com.noqoody.softpos.SyncSummary

/**
 * Sync flow state.
 */
sealed interface SyncState {
    data object Idle : SyncState
    data object Syncing : SyncState
    data class Done(val summary: SyncSummary) : SyncState
    data class Failed(val message: String) : SyncState
}
