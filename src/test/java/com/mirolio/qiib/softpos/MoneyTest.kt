/*
 * Unit tests for how Money parses, formats and resolves currencies, and for how hostResponse joins
 * a host code with its text.
 */
package com.mirolio.qiib.softpos

import com.mirolio.qiib.softpos.pos.Money
import com.mirolio.qiib.softpos.ui.sale.hostResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MoneyTest {
    @Test
    fun parseRoundsHalfUpAndRefusesBlankOrNonPositive() {
        // Surrounding blanks are trimmed, and 12.505 rounds half up to 1251 minor units.
        assertEquals(1251L, Money.parseToMinor(" 12.505 "))
        assertEquals(1250L, Money.parseToMinor("12.5"))
        listOf("", "  ", "0", "-3", "12,50").forEach { assertNull(it, Money.parseToMinor(it)) }
    }

    @Test
    fun formatShowsTwoDecimalsAfterTheResolvedCurrency() {
        assertEquals("QAR 0.05", Money.formatMinor(5))
        assertEquals("USD 12.50", Money.formatMinor(1250, "840"))
        assertEquals("QAR 1.00", Money.formatMinor(100, null))
    }

    @Test
    fun currencyResolvesFromTheCodeThenTheNumericElseTheDefault() {
        // A valid letter code wins and is upper-cased. Otherwise the numeric code is used, even
        // zero-padded. If neither resolves, the result is the default.
        assertEquals("EUR", Money.resolveCurrency(" eur ", "840"))
        assertEquals("USD", Money.resolveCurrency(null, "0840"))
        assertEquals("QAR", Money.resolveCurrency("634"))
        assertEquals("QAR", Money.resolveCurrency("XX", "999"))
    }

    @Test
    fun hostResponseJoinsTheTrimmedCodeAndText() {
        // Both parts are trimmed. A blank code leaves only the text, a missing text leaves only
        // the code, and neither gives null.
        assertEquals("00 — Approved", hostResponse(" 00 ", "Approved "))
        assertEquals("Declined", hostResponse(" ", "Declined"))
        assertEquals("51", hostResponse("51", null))
        assertNull(hostResponse(null, " "))
    }
}
