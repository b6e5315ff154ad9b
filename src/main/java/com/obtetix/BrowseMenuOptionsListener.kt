/*
 * Callback reporting which row position of a browse menu was tapped.
 */
package com.obtetix

interface BrowseMenuOptionsListener {
    fun onMenuOptionClick(position: Int)
}
