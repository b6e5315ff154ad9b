/*
 * Holds a showroom's sales, an empty list when none are given.
 */
package com.obtetix.model

data class Showroom(val sales: List<Sale> = listOf())
