/*
 * Shows a form with a subject and a message field, with a submit action in the options menu. An
 * optional "title" argument fills the subject field when the view is created. Submitting reads
 * both fields, rejects blank ones with a toast, dismisses the keyboard and passes the text to the
 * listener. When activated, the fragment shows the action bar and sets a white status bar.
 * Failures while showing a toast or changing the bar are logged rather than thrown.
 */
package com.obtetix

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import com.obtetix.util.TomoExceptionLogger

open class SendMessageFragment : BaseFragment() {

    // Fragment Attributes
    var title: String? = null
    /**
     * When this is null, a valid submission only dismisses the keyboard.
     */
    var listener: SendAMessageListener? = null

    // Fragment Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called, and the
        // submit action does not appear.
        setHasOptionsMenu(true)
    }

    override fun activateFragment() {
        super.activateFragment()

        // Passing false shows the action bar rather than hiding it.
        forceHideActionBar(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater!!.inflate(R.layout.send_a_message, container, false)
        // The "title" argument is written into the editable subject field rather than into a
        // heading, so the user can still change it.
        arguments?.let { args ->
            args.getString("title")?.let { title ->
                this.title = title
                setTitleText(rootView, title)
            }
        }
        return rootView
    }

    override fun onStop() {
        // The keyboard is dismissed before the superclass stops the fragment.
        dismissKeyboard()
        super.onStop()
    }

    //// UI
    private fun setTitleText(sendMessageView: View, title: String) {
        val titleTextView = sendMessageView.findViewById<EditText>(R.id.subject_content)
        titleTextView.setText(title, TextView.BufferType.EDITABLE)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first removes items added by the activity or by other fragments, so only the
        // submit menu remains.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.submit_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == R.id.action_submit) { consume { submitMessage() } } else {
            super.onOptionsItemSelected(item)
        }

    private fun consume(f: () -> Unit): Boolean {
        f()
        return true
    }

    //// ACTIONS
    open protected fun submitMessage() {
        // Reached only from the menu action, which needs the view from onCreateView, so the
        // non-null assertion expects the view to exist.
        val subjectEditText : EditText = view!!.findViewById(R.id.subject_content) as EditText
        val messageEditText : EditText = view!!.findViewById(R.id.message_content) as EditText

        val subject : String = subjectEditText.text.toString()
        val body : String = messageEditText.text.toString()

        // The subject is checked first, so if both fields are blank, only the subject prompt
        // appears.
        if (!isSubjectValid(subject)) {
            showInvalidSubjectPrompt()
            return
        }

        if (!isMessageValid(body)) {
            showInvalidMessagePrompt()
            return
        }
        dismissKeyboard()
        listener?.submitMessage(subject, body)
    }

    private fun isSubjectValid(subject: String): Boolean {
        // isBlank treats whitespace-only input as empty, so "   " is rejected.
        return !subject.isBlank()
    }

    private fun isMessageValid(message : String): Boolean {
        return !message.isBlank()
    }

    private fun showInvalidSubjectPrompt() {
        try {
            // Any exception from building or showing the toast is logged and not rethrown.
            Toast.makeText(activity, "Please fill out the subject line", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            TomoExceptionLogger.logException(e)
        }
    }

    private fun showInvalidMessagePrompt() {
        try {
            Toast.makeText(activity, "Please fill out the message body", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            TomoExceptionLogger.logException(e)
        }
    }

    //// PUBLIC

    open fun forceHideActionBar(force : Boolean) {
        val actionbar: ActionBar?
        try {
            // If the fragment is detached, the non-null assertion throws, and the catch below logs
            // it.
            actionbar = (activity as AppCompatActivity?)!!.getSupportActionBar()
            if (actionbar != null) {
                if (force) {
                    actionbar.hide()
                } else {
                    actionbar.show()
                }
            }
            // These status bar changes apply whatever the value of force is, but they are skipped
            // if an earlier line throws.
            val window = requireActivity().window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.WHITE
        } catch (e: Exception) {
            TomoExceptionLogger.logException(e)
        }
    }

    //// HELPERS
    private fun dismissKeyboard() {
        // Does nothing unless the host activity is a BaseActionBarActivity.
        val baseActivity = activity as? BaseActionBarActivity? ?: return

        baseActivity.dismissKeyboard()
    }
}
