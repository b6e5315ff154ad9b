/*
 * Collects a birthday from a text field and sends it through TomoService when the APPLY menu
 * action is tapped. Picking the submit item calls submitBirthday, which shows a blocking loader
 * and sends the text with dots turned into dashes. Either callback then hides the loader and
 * closes the screen. On success the returned order goes back to the caller in the result Intent.
 */
package com.obtetix.checkout

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import com.obtetix.BaseActionBarActivity
import com.obtetix.R
import com.obtetix.model.Order
import com.obtetix.util.Responder
import com.obtetix.util.TomoService

class BirthdayActivity : BaseActionBarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.birthday)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.submit_menu, menu)
        val item = menu?.findItem(R.id.action_submit)
        val s = SpannableString("APPLY")
        // Colours the whole label, from index 0 to its length, with RGB 0, 153, 255.
        s.setSpan(ForegroundColorSpan(Color.rgb(0, 153, 255)), 0, s.length, 0)
        item?.title = s
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Submitting does not consume the event, so the item is still passed to the base class.
        if (item.itemId == R.id.action_submit) {
            submitBirthday()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun submitBirthday() {
        // The loader stays up until one of the two callbacks below hides it.
        showBlockingProgressLoader()
        // Dots become dashes, so an entry like 01.02.1990 is sent as 01-02-1990, and other
        // characters pass through unchanged.
        val birthdayString =
            (findViewById<View>(R.id.birthday_edit_text) as EditText).text.toString().replace(".", "-")
        TomoService.getInstance().addBirthday(birthdayString, object : Responder<Order?>(this) {
            override fun success(order: Order?) {
                val data = Intent()
                // The caller reads the returned order from this extra.
                data.putExtra(OrderFragment.ORDER_EXTRA_KEY, order as android.os.Parcelable?)
                setResult(Activity.RESULT_CANCELED, data)
                hideBlockingProgressLoader()
                finish()
            }

            override fun failure(message: String?) {
                // The base Responder handles the message first, and no result Intent is set here,
                // so the caller gets no order extra.
                super.failure(message)
                hideBlockingProgressLoader()
                finish()
            }
        })
    }
}
