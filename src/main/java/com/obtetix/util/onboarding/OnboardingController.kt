/*
 * Runs an onboarding sequence once per key. It shows each event in turn, advances every 8 seconds
 * and records the key in shared preferences, so the sequence does not start again while that flag
 * stays set.
 */
package com.obtetix.util.onboarding

import android.content.Context
import android.os.Handler
import com.obtetix.util.SharedPreferencesUtils

class OnboardingController(val context: Context, val events: Array<OnboardingEvent>, val eventKey: OnboardingKey) {
    companion object {
        /**
         * This flag is shared by all controllers, so only one sequence runs at a time. Only
         * finishOnboarding clears it.
         */
        var displayed = false
    }

    var currentEvent: OnboardingEvent? = null
    var finished = false

    fun startOnboarding() : Boolean {
        if (!displayed && !onboarded()) {
            displayed = true
            // The key is marked as done before the first event shows, so a run that is interrupted
            // is not repeated.
            setOnboarded(true)
            handleNext(0)
            return true
        }
        return false
    }

    /**
     * With an empty events array, the sequence finishes at once.
     */
    fun handleNext(index: Int) {
        if (events.size > index) {
            showEvent(index)
        } else {
            finishOnboarding()
        }
    }

    fun showEvent(index: Int) {
        currentEvent = events[index]
        currentEvent?.let {
            it.show()
            // Move on to the next event after 8 seconds
            Handler().postDelayed({
                advanceEvents(index + 1)
            }, 8000)
        }
    }

    /**
     * For example, with two events: event 0 shows first; at 8 seconds, advanceEvents(1) dismisses
     * it and shows event 1; at 16 seconds, advanceEvents(2) dismisses event 1 and the sequence
     * finishes.
     */
    fun advanceEvents(index: Int) {
        // This check stops delayed callbacks from a finished run from showing more events.
        if (finished) return
        currentEvent?.dismiss()
        handleNext(index)
    }

    fun finishOnboarding() {
        finished = true
        displayed = false
        currentEvent?.dismiss()
    }

    private fun onboarded() : Boolean {
        return SharedPreferencesUtils.getOnboardingKey(context, eventKey)
    }

    private fun setOnboarded(isOnboarded: Boolean) {
        SharedPreferencesUtils.setOnboardedForKey(context, eventKey, isOnboarded)
    }
}
