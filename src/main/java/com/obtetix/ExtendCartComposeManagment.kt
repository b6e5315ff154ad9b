package com.obtetix

class ExtendCartComposeManagment() {
    var selectedPlanId = ""
    var selectedPlanUrl = ""
    /**
     * This must be assigned before it is invoked, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener: () -> Unit
}
