/*
 * Declares the one code property that Currency implements.
 */
package de.fenreno.money

/**
 * Anything that names an ISO 4217 currency code, as CurrencyHelper takes it.
 */
interface CurrencyCode {
    val code: String
}
