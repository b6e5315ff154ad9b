/*
 * Builds the two tooltip steps of the holiday onboarding sequence, the first shown above the
 * holiday view and the second above the browse view. Both tooltips share the same styling and
 * touch rules and differ only in their anchor and layout. The order of the array is the order in
 * which OnboardingController shows them.
 */
package com.obtetix.util.onboarding

import android.content.Context
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import com.obtetix.R
import com.obtetix.util.Utils
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip

class HolidayOnboardingEventFactory {
    companion object {
        fun events(context: Context, holidayView: View, browseView: View): Array<OnboardingEvent> {
            // Touching inside the tooltip dismisses it, but touching outside does not, so
            // otherwise it stays until the controller's timer dismisses it.
            val tooltip =
                SimpleTooltip.Builder(context).anchorView(holidayView).gravity(Gravity.TOP)
                    .contentView(R.layout.holiday_onboarding_menu)
                    .arrowColor(
                        ContextCompat.getColor(
                            context,
                            R.color.new_tooltip_background
                        )
                    )
                    .padding(0f).animated(false)
                    .arrowHeight(Utils.dpToPx(10f))
                    .transparentOverlay(true).dismissOnOutsideTouch(false)
                    .dismissOnInsideTouch(true).modal(false).build()
            val browseTooltip =
                SimpleTooltip.Builder(context).anchorView(browseView).gravity(Gravity.TOP)
                    .contentView(R.layout.browse_onboarding_menu)
                    .arrowColor(
                        ContextCompat.getColor(
                            context,
                            R.color.new_tooltip_background
                        )
                    )
                    .padding(0f).animated(false)
                    .arrowHeight(Utils.dpToPx(10f))
                    .transparentOverlay(true).dismissOnOutsideTouch(false)
                    .dismissOnInsideTouch(true).modal(false).build()
            // build() only creates the tooltips; nothing appears until each event's show() runs.
            return arrayOf(TooltipOnboardingEvent(tooltip), TooltipOnboardingEvent(browseTooltip))
        }
    }
}
