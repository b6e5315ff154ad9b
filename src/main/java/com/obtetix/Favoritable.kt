/*
 * Empty marker type for anything the favorites feed can hold.
 */
package com.obtetix

interface Favoritable {
}
