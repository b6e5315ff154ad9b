package com.obtetix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button

/**
 * Shows a confirmation screen after a support ticket is sent. Its continue button clears the
 * navigation stack and returns to sales, while the overrides hide the back button and return false
 * for back presses and menu items.
 */
internal class SupportTicketSubmittedFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.support_ticket_submitted, container, false)

        view.findViewById<Button>(R.id.continue_button).setOnClickListener({
            continueShopping()
        })
        return view
    }

    private fun continueShopping() {
        // The hard cast throws if the host activity is not a MainNavActivity.
        val navActivity = activity as MainNavActivity
        navActivity.runOnUiThread(Runnable {
            // The stack is cleared before returning to sales, and both steps run on the UI thread.
            navActivity.clearStack()
            navActivity.returnToSales()
        })
    }

    override fun showsBackButton(): Boolean {
        return false
    }

    override fun handleBackPress(): Boolean {
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return false
    }
}
