package de.fenreno.money

/**
 * A currency by its ISO 4217 code, with a display name and a rate.
 */
class Currency(override val code: String, val name: String, val rate: Double) : CurrencyCode
