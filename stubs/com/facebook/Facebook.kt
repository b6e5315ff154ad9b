// Stand-in for the Facebook SDK core (sign-in and Graph API; a sign-in service, not rebuilt here).
// It reports cancel unless a test's or run's own call gives it a user (LoginManager.signInAs), and
// then hands that user back: as the login's access token and as the Graph "me" object.
package com.facebook

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

object FacebookSdk {
    private var context: Context? = null

    @JvmStatic
    fun sdkInitialize(applicationContext: Context) {
        context = applicationContext.applicationContext
    }

    @JvmStatic
    fun getApplicationContext(): Context? = context

    @JvmStatic
    fun getSdkVersion() = "16.0.0"
}

open class FacebookException(message: String?) : RuntimeException(message)

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = object : CallbackManager {
            // Always false, and no callback runs; the SDK's manager passes a result to the
            // callback registered for its request code and returns true then.
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = false
        }
    }
}

class AccessToken(val token: String, val userId: String) {
    companion object {
        @JvmStatic
        var currentAccessToken: AccessToken? = null
    }
}

class GraphResponse(val jsonObject: JSONObject?)

/** Only "me" is asked for: it answers the signed-in user's fields that the request names. */
class GraphRequest private constructor(private val accessToken: AccessToken?, private val callback: GraphJSONObjectCallback) {
    fun interface GraphJSONObjectCallback {
        fun onCompleted(user: JSONObject?, response: GraphResponse?)
    }

    var parameters: Bundle = Bundle()

    fun executeAsync() {
        Handler(Looper.getMainLooper()).post {
            val user = com.facebook.login.LoginManager.user?.takeIf { accessToken != null && accessToken === AccessToken.currentAccessToken }
            val fields = parameters.getString("fields")?.split(",")
            val me = user?.let { all -> JSONObject().also { me -> all.keys().forEach { if (fields == null || it in fields) me.put(it, all.get(it)) } } }
            callback.onCompleted(me, GraphResponse(me))
        }
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback) = GraphRequest(accessToken, callback)
    }
}
