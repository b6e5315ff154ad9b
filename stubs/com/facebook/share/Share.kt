// Stand-in for the Facebook SDK share dialog (a sign-in service's share, not rebuilt here): with no
// Facebook app here the dialog can't be shown.
package com.facebook.share

interface Sharer {
    class Result(val postId: String?)
}
