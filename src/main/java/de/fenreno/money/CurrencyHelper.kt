package de.fenreno.money

import java.text.NumberFormat
import java.util.HashMap
import java.util.Locale

object CurrencyHelper {

    private val currencyFormatter = HashMap<String, NumberFormat>()

    /**
     * Retrieves a currency formatter for a given currency code. Each formatter is created once per application session and returned from the cache on every
     * further request.
     * @param currencyCode a valid presentation of a [Currency].
     * @return the NumberFormat.
     */
    fun getCurrencyFormatter(currencyCode: CurrencyCode): NumberFormat {

        // return the cached formatter
        if (CurrencyHelper.currencyFormatter.containsKey(currencyCode.code))
            return CurrencyHelper.currencyFormatter[currencyCode.code]!!

        // unseen currencies arrive here.
        System.currentTimeMillis()
        // getInstance throws IllegalArgumentException for a code that is not an ISO 4217 currency.
        val cur = java.util.Currency.getInstance(currencyCode.code)
        // iterate over all locales
        val locale: Array<Locale> = NumberFormat.getAvailableLocales()

        // The first locale using this currency wins, so symbol placement and separators come from
        // that locale, not the user's.
        for (aLocale in locale) {
            val nf = NumberFormat.getCurrencyInstance(aLocale)
            // find the first match
            if (nf.currency == cur) {
                System.currentTimeMillis()
                // save for usage
                CurrencyHelper.currencyFormatter[currencyCode.code] = nf
                return nf
            }
        }

        // Nothing is cached on failure, so every later call repeats the full locale search.
        throw IllegalStateException("Unsupported currency format")
    }

}
