// Stand-in for the Facebook SDK login (a sign-in service, not rebuilt here); see com.facebook.FacebookSdk.
package com.facebook.login

import com.facebook.AccessToken
import org.json.JSONObject

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    fun logOut() {
        // Only the token is cleared; the SDK's logOut also clears Profile.
        AccessToken.currentAccessToken = null
    }

    companion object {
        private val INSTANCE = LoginManager()

        /** The user that the next sign-in hands back; null makes it report cancel. */
        internal var user: JSONObject? = null

        @JvmStatic
        fun getInstance() = INSTANCE

        /** A test's or run's own call: the Graph "me" fields of the user who signs in next. */
        @JvmStatic
        fun signInAs(me: JSONObject?) {
            user = me
        }
    }
}
