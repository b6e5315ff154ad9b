/*
 * Sends each holiday menu update, possibly null, to every registered observer. setChanged must
 * come first, or notifyObservers calls no one.
 */
package com.obtetix.util

import com.obtetix.model.HolidayMenu
import java.util.Observable

object HolidayMenuUpdater : Observable() {
    fun updateMenu(menu: HolidayMenu?) {
        setChanged()
        notifyObservers(menu)
    }
}
