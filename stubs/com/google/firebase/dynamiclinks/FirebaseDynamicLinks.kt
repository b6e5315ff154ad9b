// Stand-in for Firebase Dynamic Links (not served at a version with getUtmParameters, and the service
// is gone): a link that opened the app is handed on as it is, with its utm_* query parameters.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Unlike Firebase, this stub treats any intent data as the link and resolves no short link.
 */
class PendingDynamicLinkData(val link: Uri) {
    val utmParameters: Bundle
        get() = Bundle().also { utm ->
            link.queryParameterNames.filter { it.startsWith("utm_") }.forEach { utm.putString(it, link.getQueryParameter(it)) }
        }
}

class FirebaseDynamicLinks private constructor() {
    /** The intent's link, or null data when the intent carries none. */
    fun getDynamicLink(intent: Intent?): Task<PendingDynamicLinkData?> =
        Tasks.forResult(intent?.data?.let(::PendingDynamicLinkData))

    companion object {
        private val INSTANCE = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
