package com.mirolio.qiib.softpos.ui.receipt

import androidx.compose.ui.text.input.KeyboardType

/**
 * initial is the field's starting text; keyboard sets the input keyboard type it requests.
 */
private class InputField(
    val label: String,
    val initial: String,
    val keyboard: KeyboardType,
)
