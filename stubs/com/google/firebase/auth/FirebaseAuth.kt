// Stand-in for Firebase Auth (Apple sign-in; not served, a sign-in service, not rebuilt here). It
// reports cancel unless a test's or run's own call gives it a user (signInAs), and then hands that
// user back as the provider's result.
package com.google.firebase.auth

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Unlike Firebase Auth, no activity is started and no server is asked; the uid is a hex hash of
 * the provider id and the e-mail, so the same pair always gives the same uid.
 */
class OAuthProvider private constructor(val providerId: String, val scopes: List<String>) {
    class Builder internal constructor(private val providerId: String) {
        private var scopes: List<String> = emptyList()
        fun setScopes(scopes: List<String>) = apply { this.scopes = scopes }
        fun build() = OAuthProvider(providerId, scopes)
    }

    companion object {
        @JvmStatic
        fun newBuilder(providerId: String) = Builder(providerId)
    }
}

open class AuthCredential(val provider: String)

class OAuthCredential(provider: String, val idToken: String) : AuthCredential(provider)

class FirebaseUser(val uid: String)

class AdditionalUserInfo(val profile: Map<String, Any>)

class AuthResult(val user: FirebaseUser, val credential: AuthCredential, val additionalUserInfo: AdditionalUserInfo)

class FirebaseAuthException(message: String) : Exception(message)

class FirebaseAuth private constructor() {
    private var signedIn: AuthResult? = null

    fun startActivityForSignInWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> {
        val email = user ?: return Tasks.forException(FirebaseAuthException("The user canceled the sign-in flow."))
        val uid = Integer.toHexString("${provider.providerId}|$email".hashCode())
        val result = AuthResult(FirebaseUser(uid), OAuthCredential(provider.providerId, "id-token-$uid"),
            AdditionalUserInfo(mapOf("email" to email)))
        signedIn = result
        return Tasks.forResult(result)
    }

    val currentUser: FirebaseUser? get() = signedIn?.user

    fun signOut() {
        signedIn = null
    }

    companion object {
        private val INSTANCE = FirebaseAuth()

        /** The e-mail of the user that the next sign-in hands back; null makes it report cancel. */
        private var user: String? = null

        @JvmStatic
        fun getInstance() = INSTANCE

        /** A test's or run's own call. */
        @JvmStatic
        fun signInAs(email: String?) {
            user = email
        }
    }
}
