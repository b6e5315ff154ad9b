/*
 * Builds NotificationViewModel for a ViewModelProvider from the repository and activity given to
 * the factory; a request for any other class throws IllegalArgumentException.
 */
package com.obtetix.notifications.ViewModel

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.obtetix.notifications.Repository.NotificationsRepository

class NotificationViewModelFactory(private val repository: NotificationsRepository, private val activity: Activity): ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This also matches when a supertype of NotificationViewModel is requested.
        if (modelClass.isAssignableFrom(NotificationViewModel::class.java)){
            @Suppress("UNCHECKED_CAST")
            return NotificationViewModel(repository, activity) as T
        }
        throw IllegalArgumentException("ViewModel Not Found")
    }
}
