/*
 * Shared Currency constants for the euro and the US dollar, both given 0.0 as their third
 * argument.
 */
package de.fenreno.money

object Currencies {

    val EURO = Currency("EUR", "Euro", 0.0)
    val USDOLLAR = Currency("USD", "United States Dollar", 0.0)
}
