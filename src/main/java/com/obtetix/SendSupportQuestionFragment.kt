/*
 * Sends the message form to the support service as a ticket instead of handing it to a listener. A
 * progress loader is shown while the request runs. Success opens a dialog whose OK button leaves
 * the screen, and failure shows a long toast. Both outcomes hide the loader first.
 */
package com.obtetix

import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.obtetix.model.SupportMessage
import com.obtetix.model.TomoResponse
import com.obtetix.util.Responder
import com.obtetix.util.TomoExceptionLogger
import com.obtetix.util.TomoService

class SendSupportQuestionFragment : SendMessageFragment() {

    //// OVERIDES
    override fun submitMessage() : Unit {
        val subjectEditText : EditText = view!!.findViewById(R.id.subject_content) as EditText
        val messageEditText : EditText = view!!.findViewById(R.id.message_content) as EditText

        val subject : String = subjectEditText.text.toString()
        val message : String = messageEditText.text.toString()

        val supportMessage = buildSupportMessage(subject, message)
        sendSupportMessage(supportMessage)
    }

    //// PRIVATE
    private fun buildSupportMessage(subject: String, content: String): SupportMessage {
        // Every ticket from this form uses the "general_question" category, and the three middle
        // fields are left null.
        return SupportMessage("general_question", null, null, null, subject, content)
    }

    private fun sendSupportMessage(supportMessage: SupportMessage) {
        // The loader is shown before the request starts; both the success and the failure
        // callbacks hide it.
        showProgressLoader()
        val service = TomoService.getInstance()
        service.submitSupportTicket(supportMessage, object : Responder<TomoResponse>(activity) {
            override fun success(response: TomoResponse) {
                hideProgressLoader()
                showSubmissionSucceeded()
            }

            override fun failure(message: String) {
                hideProgressLoader()
                showSubmissionFailed()
            }
        })
    }

    internal fun showSubmissionSucceeded() {
        try {
            val activity = this.activity
            // The dialog appears only if the fragment is still attached when the response arrives.
            activity?.let {
                val builder = AlertDialog.Builder(activity)
                builder.setTitle("Your question has been posted.")
                builder.setMessage("Once we answer your question you will get a notification by email.")
                // OK closes the dialog and then calls onBackPressed on the current activity, which
                // moves away from the submitted form.
                builder.setPositiveButton("OK") { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    (getActivity())?.onBackPressed()
                }
                val dialog = builder.create()
                dialog.show()
            }
        } catch (e: Exception) {
            TomoExceptionLogger.logException(e)
        }
    }

    internal fun showSubmissionFailed() {
        try {
            Toast.makeText(activity, "Unable to submit your question at this time.  Please try again soon.", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            TomoExceptionLogger.logException(e)
        }
    }

}
