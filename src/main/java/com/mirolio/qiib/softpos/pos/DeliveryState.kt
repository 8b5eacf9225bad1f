/*
 * Tracks a delivery attempt as idle, sending, sent, or failed with a message.
 */
package com.mirolio.qiib.softpos.pos

sealed interface DeliveryState {
    data object Idle : DeliveryState
    data object Sending : DeliveryState
    data object Sent : DeliveryState
    data class Failed(val message: String) : DeliveryState
}
