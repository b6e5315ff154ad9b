// Stand-in for the Rokt SDK (ad placements), which is not rebuilt here: it shows no placement and
// tells the caller so, through the same callback the real SDK uses.
package com.rokt.roktsdk

import android.app.Activity

object Rokt {
    enum class UnloadReasons { NO_OFFERS, FINISHED, TIMEOUT, NETWORK_ERROR, NO_WIDGET, INIT_FAILED, UNKNOWN_PLACEHOLDER, UNKNOWN }

    interface RoktCallback {
        fun onLoad()
        fun onUnload(reason: UnloadReasons)
        fun onShouldShowLoadingIndicator()
        fun onShouldHideLoadingIndicator()
    }

    private var tagId: String? = null

    @JvmStatic
    fun init(roktTagId: String, appVersion: String, activity: Activity) {
        tagId = roktTagId
    }

    fun execute(viewName: String, attributes: Map<String, String>, callback: RoktCallback) {
        callback.onUnload(if (tagId == null) UnloadReasons.INIT_FAILED else UnloadReasons.NO_OFFERS)
    }
}
