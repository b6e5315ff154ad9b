/*
 * Lets the user type a question about a product, taken from the launching Intent under
 * PRODUCT_SALE_KEY, and submits it through TomoService. submitButtonTapped turns on a submitting
 * flag and a blocking loader through startSubmission. Every exit path (invalid input, success,
 * failure) turns them off again through finishSubmission. On success a dialog confirms the post,
 * and tapping its OK button returns RESULT_OK to the caller with the question text under
 * SUBMIT_FAQ_RESULT_KEY, then closes the activity.
 */
package com.obtetix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.obtetix.model.Product
import com.obtetix.model.TomoResponse
import com.obtetix.util.CustomFontTextView
import com.obtetix.util.Responder
import com.obtetix.util.TomoService

internal class SubmitFAQActivity : BaseActionBarActivity() {
    /**
     * True from startSubmission until finishSubmission; it blocks repeat submissions.
     */
    private var submittingQuestion = false
    var productSale: Product? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.submit_faq_layout)

        // The link movement method lets links in the HTML prompt be tapped.
        findViewById<CustomFontTextView>(R.id.submit_faq_prompt_text_view).movementMethod = LinkMovementMethod.getInstance()
        findViewById<CustomFontTextView>(R.id.submit_faq_prompt_text_view).text = Html.fromHtml(resources.getString(R.string.submit_faq_prompt))

        findViewById<Button>(R.id.submit_faq_button).setOnClickListener {
            submitButtonTapped()
        }

        // Stays null if the Intent has no extra under this key; it is passed to the service as is.
        productSale = intent.getParcelableExtra(PRODUCT_SALE_KEY)
    }

    override fun onPause() {
        // Hides the soft keyboard tied to the question field before the activity pauses.
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.faq_edit_text).windowToken, 0)
        super.onPause()
    }

    private fun startSubmission() {
        submittingQuestion = true
        showBlockingProgressLoader()
    }

    internal fun finishSubmission() {
        submittingQuestion = false
        hideBlockingProgressLoader()
    }

    fun submitButtonTapped() {
        // Taps are ignored while a submission is already in progress.
        if (submittingQuestion) { return }

        // The loader starts before validation, so the invalid branch must call finishSubmission
        // itself.
        startSubmission()
        val submissionText = findViewById<EditText>(R.id.faq_edit_text).text.toString()
        if (questionIsValid(submissionText)) {
            submitFAQQuestion(submissionText)
        } else {
            finishSubmission()
            showInvalidQuestionAlert()
        }
    }

    private fun questionIsValid(question: String): Boolean {
        // Only an empty string is rejected; whitespace-only text passes.
        return question.isNotEmpty()
    }

    private fun showInvalidQuestionAlert() {
       Toast.makeText(this, "Please enter a question", Toast.LENGTH_SHORT).show()
    }

    internal fun showSuccessfulSubmissionAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Your question has been posted.")
        builder.setMessage("Once we answer your question you will get a notification by email.")
        builder.setPositiveButton("OK") { dialog, _ ->
            dialog.dismiss()
            val intent = Intent()
            // The question is read from the field again when OK is tapped, not taken from the
            // submitted value.
            intent.putExtra(SUBMIT_FAQ_RESULT_KEY, findViewById<EditText>(R.id.faq_edit_text).text.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        val dialog = builder.create()
        dialog.show()
    }

    private fun submitFAQQuestion(question: String) {
        TomoService.getInstance().submitProductQuestion(question, productSale, object: Responder<TomoResponse>(this) {
            override fun success(response: TomoResponse?) {
                finishSubmission()
                showSuccessfulSubmissionAlert()
            }

            override fun failure(errorMessage: String?) {
                finishSubmission()
                super.failure(errorMessage)
            }

        })
    }

    companion object {
        const val PRODUCT_SALE_KEY = "product_sale"
        const val SUBMIT_FAQ_RESULT_KEY = "submit_faq"
    }
}
