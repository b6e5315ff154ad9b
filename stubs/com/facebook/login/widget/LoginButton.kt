// Stand-in for the Facebook SDK login button (a sign-in service, not rebuilt here): a plain button
// that signs in the user given to LoginManager.signInAs, or reports cancel.
package com.facebook.login.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class LoginButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {
    private var permissions: List<String> = emptyList()
    private var callback: FacebookCallback<LoginResult>? = null

    init {
        if (text.isNullOrEmpty()) text = "Continue with Facebook"
        setOnClickListener { Handler(Looper.getMainLooper()).post(::logIn) }
    }

    fun setReadPermissions(permissions: List<String>) {
        this.permissions = permissions
    }

    /**
     * The manager is ignored and the callback runs straight from a click; the SDK's button reaches
     * it through the manager's onActivityResult.
     */
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        this.callback = callback
    }

    private fun logIn() {
        val user = LoginManager.user
        if (user == null) {
            callback?.onCancel()
            return
        }
        val token = AccessToken("fb-token-" + user.optString("id"), user.optString("id"))
        AccessToken.currentAccessToken = token
        callback?.onSuccess(LoginResult(token))
    }
}
