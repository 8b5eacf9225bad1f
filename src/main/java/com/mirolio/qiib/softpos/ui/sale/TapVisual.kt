/*
 * Defines three fixed states for a tap visual: pulse, success, processing.
 */
package com.mirolio.qiib.softpos.ui.sale

internal enum class TapVisual { PULSE, SUCCESS, PROCESSING }
