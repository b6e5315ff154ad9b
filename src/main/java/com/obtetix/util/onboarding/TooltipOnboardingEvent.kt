/*
 * Adapts a prebuilt SimpleTooltip into an onboarding step by forwarding show and dismiss to it.
 */
package com.obtetix.util.onboarding

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip

class TooltipOnboardingEvent(val tooltip: SimpleTooltip) : OnboardingEvent {
    override fun show() {
        this.tooltip.show()
    }

    override fun dismiss() {
        this.tooltip.dismiss()
    }
}
