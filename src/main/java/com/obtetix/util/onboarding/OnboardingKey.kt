/*
 * Names the preference flags that record which onboarding sequences have already run.
 */
package com.obtetix.util.onboarding

enum class OnboardingKey {
    HOLIDAY_2019_ONBOARDING_KEY,
    HOLIDAY_SHIPPING_KEY
}
