/*
 * Holds a single app-wide scale setting, fixed at 10.
 */
package de.fenreno.money

object MoneyConfig {
    val scale: Int = 10
}
