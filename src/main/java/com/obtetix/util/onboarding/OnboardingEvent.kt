/*
 * One onboarding step that the controller can show and later dismiss.
 */
package com.obtetix.util.onboarding

interface OnboardingEvent {
    fun show()
    fun dismiss()
}
