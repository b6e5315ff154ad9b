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
        if (currencyFormatter.containsKey(currencyCode.code))
            return currencyFormatter[currencyCode.code]!!

        // unseen currencies arrive here.
        // getInstance throws IllegalArgumentException for a code that is not an ISO 4217 currency.
        val currency = java.util.Currency.getInstance(currencyCode.code)
        // iterate over all locales
        val locales: Array<Locale> = NumberFormat.getAvailableLocales()

        // The first locale using this currency wins, so symbol placement and separators come from
        // that locale, not the user's.
        for (aLocale in locales) {
            val formatter = NumberFormat.getCurrencyInstance(aLocale)
            // find the first match
            if (formatter.currency == currency) {
                // save for usage
                currencyFormatter[currencyCode.code] = formatter
                return formatter
            }
        }

        // Nothing is cached on failure, so every later call repeats the full locale search.
        throw IllegalStateException("Unsupported currency format")
    }

}
