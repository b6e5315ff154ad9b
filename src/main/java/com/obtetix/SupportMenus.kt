package com.obtetix

import com.google.gson.annotations.SerializedName

/**
 * Gson-mapped support menus from the general_questions and order_issues keys, either possibly
 * null.
 */
data class SupportMenus(
    @SerializedName("general_questions")
    val generalQuestions: ArrayList<TomoMenu>?,

    @SerializedName("order_issues")
    val orderIssues: ArrayList<TomoMenu>?
)
