/*
 * Makes an existing view into an onboarding step: showing sets it visible, and dismissing sets it
 * GONE, which removes it from layout.
 */
package com.obtetix.util.onboarding

import android.view.View

class ViewOnboardingEvent(val onboardingView: View) : OnboardingEvent {
    override fun show() {
        this.onboardingView.visibility = View.VISIBLE
    }

    override fun dismiss() {
        this.onboardingView.visibility = View.GONE
    }
}
