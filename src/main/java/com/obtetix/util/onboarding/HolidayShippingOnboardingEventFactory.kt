/*
 * Wraps one prepared view as the only step of the holiday shipping onboarding.
 */
package com.obtetix.util.onboarding

import android.view.View

class HolidayShippingOnboardingEventFactory {
    companion object {
        fun events(holidayShippingOnboardingView: View): Array<OnboardingEvent> {
            return arrayOf(ViewOnboardingEvent(holidayShippingOnboardingView))
        }
    }
}
