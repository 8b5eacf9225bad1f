/*
 * Converts decimal amount text into two-decimal minor units and back, and labels amounts with a
 * currency code resolved from alphabetic or numeric input, defaulting to QAR.
 */
package com.mirolio.qiib.softpos.pos

import java.math.BigDecimal
import java.math.RoundingMode

object Money {
    const val DEFAULT_CURRENCY = "QAR"

    /** "12.50" -> 1250L minor units; null if invalid/non-positive. */
    fun parseToMinor(input: String): Long? {
        val value = input.trim().toBigDecimalOrNull() ?: return null
        if (value <= BigDecimal.ZERO) return null
        // Shifts two places and rounds half-up, so "1.005" becomes 101; longValueExact throws if
        // the result exceeds Long range.
        return value.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact()
    }

    fun formatMinor(amountMinor: Long, currency: String? = DEFAULT_CURRENCY): String {
        // setScale(2) always prints two decimals, so 5 formats as 0.05 and 1250 as 12.50.
        val value = BigDecimal(amountMinor).movePointLeft(2).setScale(2)
        return "${normalizeCurrency(currency)} $value"
    }

    fun resolveCurrency(code: String?, numeric: String? = null): String {
        val raw = code?.trim().orEmpty()
        // Any three-letter code wins, uppercased. Otherwise leading zeros are stripped and known
        // numeric codes are mapped, so "0634" yields QAR.
        if (raw.length == 3 && raw.all(Char::isLetter)) return raw.uppercase()
        numericToAlpha(numeric)?.let { return it }
        numericToAlpha(raw)?.let { return it }
        return DEFAULT_CURRENCY
    }

    fun normalizeCurrency(currency: String?): String =
        resolveCurrency(currency, currency)

    private fun numericToAlpha(numeric: String?): String? =
        when (numeric?.trim()?.trimStart('0')) {
            "634" -> "QAR"
            "682" -> "SAR"
            "784" -> "AED"
            "840" -> "USD"
            "978" -> "EUR"
            else -> null
        }
}
