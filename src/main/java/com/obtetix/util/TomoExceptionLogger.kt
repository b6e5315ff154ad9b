/*
 * Forwards exceptions, custom key-value pairs and log messages to Firebase Crashlytics, fetching
 * the Crashlytics instance afresh on each call rather than holding it in a field.
 */
package com.obtetix.util

import com.google.firebase.crashlytics.FirebaseCrashlytics

object TomoExceptionLogger {

    fun logException(exception: Throwable) =
        FirebaseCrashlytics.getInstance().recordException(exception)

    fun setString(key: String, value: String) {
        // Setting a key that already exists replaces its earlier value in Crashlytics.
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    fun log(message: String) {
        FirebaseCrashlytics.getInstance().log(message)
    }

    // Writes a logcat-style line; the level prefix is always "E".
    @Suppress("UNUSED_PARAMETER")
    fun log(logLevel: Int, tag: String, message: String) {
        FirebaseCrashlytics.getInstance().log("E/$tag: $message")
    }
}
