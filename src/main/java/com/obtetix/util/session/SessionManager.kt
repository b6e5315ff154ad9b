/*
 * Treats a session as active only when a context is given and SharedPreferencesUtils returns a
 * non-null stored email.
 */
package com.obtetix.util.session

import android.content.Context
import com.obtetix.util.SharedPreferencesUtils

class SessionManager {
    companion object {
        fun hasActiveSession(context: Context?): Boolean {
            if (context == null) return false

            val email = SharedPreferencesUtils.getEmail(context)
            return email != null
        }
    }
}
