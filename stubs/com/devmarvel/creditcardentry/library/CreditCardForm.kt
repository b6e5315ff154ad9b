// Stand-in for the CreditCardEntry library (not served): a card form with number, expiry (MM/YY) and
// security-code fields, that checks the card as card forms do (Luhn checksum, a month that has not
// passed, a 3- or 4-digit code).
package com.devmarvel.creditcardentry.library

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import java.util.Calendar

class CreditCard(val cardNumber: String, val expDate: String, val securityCode: String)

/**
 * Three separate fields in a row; the library's form is one field that slides from number to
 * expiry, code and zip code as each is filled, and there is no zip code here.
 */
class CreditCardForm @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val number = field("Card number", 3f)
    private val expiry = field("MM/YY", 1f)
    private val code = field("CVC", 1f)

    init {
        orientation = HORIZONTAL
    }

    private fun field(hint: String, weight: Float) = EditText(context).also {
        it.hint = hint
        it.inputType = if (hint == "MM/YY") InputType.TYPE_CLASS_DATETIME else InputType.TYPE_CLASS_NUMBER
        addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, weight))
    }

    val creditCard: CreditCard
        get() = CreditCard(number.text.toString().filter(Char::isDigit), expiry.text.toString().trim(), code.text.toString().trim())

    fun isCreditCardValid(): Boolean {
        val card = creditCard
        return luhn(card.cardNumber) && notExpired(card.expDate) && card.securityCode.matches(Regex("\\d{3,4}"))
    }

    override fun requestFocus(direction: Int, previouslyFocusedRect: android.graphics.Rect?): Boolean =
        listOf(number, expiry, code).firstOrNull { it.text.isEmpty() }?.requestFocus() ?: number.requestFocus()

    private fun luhn(digits: String): Boolean {
        if (digits.length !in 12..19) return false
        val sum = digits.reversed().mapIndexed { i, c ->
            val d = c - '0'
            if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
        }.sum()
        return sum % 10 == 0
    }

    private fun notExpired(expDate: String): Boolean {
        val match = Regex("(\\d{1,2})/(\\d{2})").matchEntire(expDate) ?: return false
        val month = match.groupValues[1].toInt()
        val year = 2000 + match.groupValues[2].toInt()
        if (month !in 1..12) return false
        val now = Calendar.getInstance()
        val thisYear = now.get(Calendar.YEAR)
        return year > thisYear || (year == thisYear && month >= now.get(Calendar.MONTH) + 1)
    }
}
