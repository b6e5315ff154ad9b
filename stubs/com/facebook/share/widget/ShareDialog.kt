// Stand-in for the Facebook SDK share dialog (not rebuilt here): with no Facebook app on this host
// no content can be shown, and show() reports cancel.
package com.facebook.share.widget

import androidx.fragment.app.Fragment
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent

class ShareDialog(fragment: Fragment) {
    private var callback: FacebookCallback<Sharer.Result>? = null

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<Sharer.Result>) {
        this.callback = callback
    }

    fun show(content: ShareLinkContent) {
        callback?.onCancel()
    }

    companion object {
        @JvmStatic
        fun canShow(contentType: Class<*>) = false
    }
}
