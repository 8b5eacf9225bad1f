/*
 * Nine exclusive terminal cases, some carrying data: the required permissions, the activated
 * terminal, or a failure message.
 */
package com.mirolio.qiib.softpos.pos

import com.noqoody.softpos.ActivatedTerminal

/** Top-level terminal state. */
sealed interface TerminalState {
    data object Initializing : TerminalState
    data class PermissionRequired(val permissions: List<String>) : TerminalState
    data object Bootstrapping : TerminalState
    data object NeedsActivation : TerminalState
    data object Activating : TerminalState
    data class Ready(val terminal: ActivatedTerminal) : TerminalState
    /**
     * Kept apart from Failed, so a when can treat activation errors differently from other
     * failures.
     */
    data class ActivationFailed(val message: String) : TerminalState
    data class Failed(val message: String) : TerminalState
    data object DevOptionsEnabled : TerminalState
}
