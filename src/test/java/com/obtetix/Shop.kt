package com.obtetix

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obtetix.util.TomoService
import org.robolectric.Shadows.shadowOf
import shopserver.ShopServer

/** The replacement shop server that the tests' app talks to, and waiting for the app's answers. */
object Shop {
    val server: ShopServer by lazy {
        ShopServer.start(0).also { System.setProperty(TomoService.BASE_URL_PROPERTY, it.baseUrl()) }
    }

    /** Runs the main looper until the condition holds (the app's requests run on background threads). */
    fun waitFor(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Every text shown in the views under root. */
    fun texts(root: View): List<String> = when {
        root.visibility != View.VISIBLE -> emptyList()
        root is TextView -> listOf(root.text.toString())
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }
}
