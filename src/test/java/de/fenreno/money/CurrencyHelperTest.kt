/*
 * Checks that CurrencyHelper.getCurrencyFormatter gives a formatter set to the currency for code
 * EUR, returns that same instance on a second call, and throws IllegalArgumentException for a
 * Currency with code XYZW.
 */
package de.fenreno.money

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class CurrencyHelperTest {
    @Test
    fun givesAFormatterForTheCurrencyAndCachesIt() {
        val formatter = CurrencyHelper.getCurrencyFormatter(Currencies.EURO)
        assertEquals(java.util.Currency.getInstance("EUR"), formatter.currency)
        assertSame(formatter, CurrencyHelper.getCurrencyFormatter(Currencies.EURO))
    }

    @Test(expected = IllegalArgumentException::class)
    fun rejectsACodeThatIsNoCurrency() {
        CurrencyHelper.getCurrencyFormatter(Currency("XYZW", "None", 0.0))
    }
}
