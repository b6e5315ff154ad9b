/*
 * Carries a holiday flag and optional title.
 */
package com.obtetix.model

import com.google.gson.annotations.SerializedName

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization ignores SerializedName, so it reads holidayFlag and holidayTitle keys.
 */
@Serializable
data class HolidayMenu(
  @SerializedName("holiday") val holidayFlag: Boolean = false,
  @SerializedName("holiday_title") var holidayTitle: String?
)
