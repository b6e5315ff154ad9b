/*
 * Holds a selected plan's id and URL, each empty until assigned, alongside a no-argument callback.
 */
package com.obtetix

class ExtendCartComposeManagement() {
    var selectedPlanId = ""
    var selectedPlanUrl = ""
    /**
     * This must be assigned before it is invoked, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener: () -> Unit
}
