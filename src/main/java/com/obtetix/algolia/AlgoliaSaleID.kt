/*
 * Holds a nullable integer id and a nullable slug string, both mutable.
 */
package com.obtetix.algolia

data class AlgoliaSaleID (var id: Int?, var slug: String?)
