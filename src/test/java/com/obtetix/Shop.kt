/*
 * Test helpers that start a local shop server once per process, launch and drive the app's
 * activities under Robolectric, and wait for answers from background threads by pumping the main
 * looper. Shop.server is lazy: the first reference starts the server and sets the base URL and
 * search host system properties, so a test must touch it before the app makes its first request.
 * Activities started through launchApp, open or deliver are kept in one shared list. recreate
 * searches that list, and closeApps tears it down after each test. ask, waitFor and the find and
 * click helpers turn callbacks and view trees into plain values a test can assert on.
 */
package com.obtetix

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.obtetix.util.TomoService
import org.robolectric.Shadows.shadowOf
import shopserver.ShopServer

/** The replacement shop server that the tests' app talks to, and waiting for the app's answers. */
object Shop {
    /**
     * Port 0 lets the system pick a free port. The properties are set inside also, before the
     * value is returned, so no caller ever gets the server before the app is pointed at it.
     */
    val server: ShopServer by lazy {
        ShopServer.start(0).also {
            System.setProperty(TomoService.BASE_URL_PROPERTY, it.baseUrl())
            System.setProperty("obtetix.search_host", it.searchHost())
        }
    }

    /** Runs the main looper until the condition holds (the app's requests run on background threads). */
    fun waitFor(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        // The deadline is fixed once, from the wall clock, before the first pass.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each pass advances the paused main looper by 50 ms and runs the messages due in that
            // window. Callbacks that background threads posted to the main thread only run here.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            // The condition is checked after idling, so it runs at least once even when the
            // timeout is zero. The deadline is only looked at after a failed check.
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            // idleFor moves only Robolectric's clock, so this real sleep is what gives the
            // background requests wall-clock time to finish. With the default 15000 ms, the wait
            // ends after at most about 15 s of real time.
            Thread.sleep(10)
        }
    }

    /** Every text shown in the views under root. */
    fun texts(root: View): List<String> = when {
        // INVISIBLE and GONE views hide their whole subtree, so nothing under them is collected.
        root.visibility != View.VISIBLE -> emptyList()
        // Any TextView subclass, such as a Button or an EditText, counts as one leaf holding its
        // current text.
        root is TextView -> listOf(root.text.toString())
        // Children are visited depth-first in child order, so the list follows the layout order.
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }
}

/** What a request's Responder was told. */
class Answer<T> {
    var result: T? = null
    var failure: String? = null
    var unauthorized = false
    /**
     * A success whose value is null leaves done false, so only a non-null result, a failure or an
     * unauthorized call ends the wait in ask.
     */
    val done get() = result != null || failure != null || unauthorized
}

/** Makes a TomoService call with a Responder on the activity and waits for its answer. */
fun <T> ask(activity: android.app.Activity, call: (com.obtetix.util.Responder<T>) -> Unit): Answer<T> {
    // The answer exists before the call, so the callbacks, which run later on the main looper,
    // have somewhere to write.
    val answer = Answer<T>()
    call(object : com.obtetix.util.Responder<T>(activity) {
        override fun success(result: T) {
            answer.result = result
        }

        override fun failure(errorMessage: String?) {
            // A missing message becomes an empty string, so that failure still counts as done.
            answer.failure = errorMessage ?: ""
        }

        override fun unauthorized() {
            answer.unauthorized = true
        }
    })
    // Blocks until one callback has written to the answer, or throws AssertionError after the
    // default 15 s.
    Shop.waitFor("an answer from the shop server") { answer.done }
    return answer
}

/** Starts the app as Android would: the launcher activity that the manifest's intent filter names. */
fun launchApp(configure: (android.content.Intent) -> Unit = {}): android.app.Activity {
    val context = org.robolectric.RuntimeEnvironment.getApplication()
    // The !! fails the test when the manifest names no launcher activity for the app's package.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    // configure runs before open, so any extras it adds are already there in the activity's first
    // onCreate.
    configure(intent)
    return open(intent)
}

/** Starts the shop server and then the app with no session cookie, past the sign-up wall as a link with ?open=1 does. */
fun launchPastTheWall(): MainNavActivity {
    // Referencing the lazy server starts it and sets the URL properties before the app launches.
    Shop.server
    // Cookies from an earlier test would carry its session, so they are cleared and the app starts
    // signed out.
    com.obtetix.util.network.NetworkTask.clearCookieStore()
    // The cast assumes the launcher activity is a MainNavActivity, and throws ClassCastException
    // otherwise.
    return launchApp { it.putExtra(MainNavActivity.OPEN_EXTRA_KEY, true) } as MainNavActivity
}

/** Starts the activity that this intent names, as the system would, and records it for closeApps. */
fun open(intent: android.content.Intent): android.app.Activity {
    @Suppress("UNCHECKED_CAST")
    val activity = Class.forName(intent.component!!.className) as Class<android.app.Activity>
    // setup runs create, start, postCreate, resume and makes the activity visible. The controller
    // is kept so that closeApps can later destroy it.
    return org.robolectric.Robolectric.buildActivity(activity, intent).setup().also { launched += it }.get()
}

/** Recreates a started activity as a configuration change does, and gives the new one; closeApps still closes it. */
fun recreate(activity: android.app.Activity): androidx.fragment.app.FragmentActivity =
    launched.first { it.get() === activity }.recreate().get() as androidx.fragment.app.FragmentActivity

/** Hands the intent on as Android does: to the running activity's onNewIntent where its manifest launch mode keeps one instance, else to a new activity. */
fun deliver(intent: android.content.Intent): android.app.Activity {
    // The launch mode comes from the activity's manifest entry, looked up by the intent's
    // component.
    val mode = org.robolectric.RuntimeEnvironment.getApplication().packageManager.getActivityInfo(intent.component!!, 0).launchMode
    // The newest instance of that class that is not finishing is the one that takes the intent.
    val running = launched.lastOrNull { it.get().javaClass.name == intent.component!!.className && !it.get().isFinishing }
    // The standard mode always gets a new instance. Any other mode also gets one when no instance
    // is running.
    if (mode == android.content.pm.ActivityInfo.LAUNCH_MULTIPLE || running == null) return open(intent)
    // newIntent calls onNewIntent on the running instance and resumes it, and the same activity is
    // returned.
    return running.newIntent(intent).get()
}

/**
 * The list is shared by every test in the process, and only closeApps empties it.
 */
private val launched = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

/** Closes the apps a test started, so their screens' local receivers don't answer the next test's broadcasts. */
fun closeApps() {
    // Each controller is taken through pause, stop and destroy in lifecycle order, including the
    // ones recreate has moved on to a new instance.
    launched.forEach { it.pause().stop().destroy() }
    // The list is cleared so that the next test doesn't destroy these activities a second time.
    launched.clear()
    // Compose's shared main-thread dispatcher must run what it scheduled, or it waits for it in the next test.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
    // The cart held for the process goes with it, so the next test's cart is its own.
    com.obtetix.util.OrderUpdater.order = null
}

/** The view showing exactly this text, or null. */
fun findText(root: View, text: String): TextView? = when {
    // A hidden view hides every match below it.
    root.visibility != View.VISIBLE -> null
    // The match is the whole text, exact and case-sensitive.
    root is TextView && root.text.toString() == text -> root
    // The sequence is lazy, so the depth-first search stops at the first matching descendant.
    root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { findText(root.getChildAt(it), text) }.firstOrNull()
    else -> null
}

/** Scrolls the list to its end until the text shows, loading the pages that scrolling asks for. */
fun scrollTo(list: android.widget.ListView, text: String, timeoutMs: Long = 15000) =
    Shop.waitFor("\"$text\" at the end of the list", timeoutMs) { list.setSelection(list.count - 1); findText(list, text) != null }

/** The list on a StoreFragment's page. */
fun storeList(store: androidx.fragment.app.Fragment): android.widget.ListView =
    store.requireView().findViewWithTag<com.applidium.headerlistview.HeaderListView>("store_page_listview").listView

/** Taps the text: the nearest view under it that handles clicks, or its list row. */
fun clickText(root: View, text: String) {
    // The failure message lists every visible text, so a test shows what was on screen instead.
    var view: View? = findText(root, text) ?: throw AssertionError("No \"$text\" on screen: " + Shop.texts(root))
    // The walk climbs from the text towards the root until it reaches a view that has its own
    // click listener.
    while (view != null && !view.hasOnClickListeners()) {
        // List rows usually have no listener of their own, because the app handles the list's item
        // clicks. So the first ancestor whose parent is an AdapterView is clicked as a row.
        val list = view.parent as? android.widget.AdapterView<*>
        if (list != null) {
            val row = list.getPositionForView(view)
            // The row's position and the adapter's id for that position are passed, just as a real
            // tap on the row would pass them.
            list.performItemClick(view, row, list.getItemIdAtPosition(row))
            return
        }
        // Above the root the parent is not a View, so the walk ends with null and the tap fails.
        view = view.parent as? View
    }
    (view ?: throw AssertionError("\"$text\" can't be tapped")).performClick()
}

/** Signs a user in on the shop server, as the app does after a sign-in (cookie and stored e-mail). */
fun signIn(activity: android.app.Activity, email: String) {
    // This is the body the app sends after a Facebook sign-in: the uid is the e-mail with an fb-
    // prefix, the same e-mail sits in info, and the user_session object is empty.
    val params = """{"uid":"fb-$email","first_name":"Ada","last_name":"Byron","info":{"email":"$email"},"user_session":{}}"""
    // The !! fails the test when the server answers with a failure or with unauthorized.
    ask<com.obtetix.model.UserSession>(activity) { com.obtetix.util.TomoService.getInstance().loginWithFacebookUser(it, params) }.result!!
    // The e-mail is stored as the app stores it, so screens that read it find a signed-in user.
    com.obtetix.util.SharedPreferencesUtils.saveEmail(email, activity)
}

/** The class names of the activity's visible top-level fragments. */
fun shownFragments(activity: androidx.fragment.app.FragmentActivity) =
    activity.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass.simpleName }

/** Picks the product page's variation at this row of ProductVariationActivity, as its result comes back. */
fun pickVariation(app: android.app.Activity, row: Int) {
    // The product page must already have started the picker for a result, and that request
    // supplies the picker's intent.
    val request = org.robolectric.Shadows.shadowOf(app).nextStartedActivityForResult
    // The picker is built directly rather than through open, so it is not in the launched list.
    val picker = org.robolectric.Robolectric.buildActivity(ProductVariationActivity::class.java, request.intent).setup().get()
    val choices = picker.findViewById<android.widget.ListView>(R.id.product_variation_listview)
    // The row number is used as both position and id. getChildAt only reaches rows that are
    // already laid out.
    choices.performItemClick(choices.getChildAt(row), row, row.toLong())
    // The picker's result intent goes back to the app's onActivityResult as RESULT_OK, tied to the
    // original request.
    org.robolectric.Shadows.shadowOf(app).receiveResult(request.intent, android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(picker).resultIntent)
}

/** Puts the product in the signed-in user's cart with an address and a card, the way checkout's calls do; gives the order to review. */
fun readyToOrder(activity: android.app.Activity, productSaleId: Int): com.obtetix.model.Order {
    val address = com.obtetix.model.Address().apply { first_name = "Ada"; last_name = "Byron"; address1 = "1 Main St"; city = "Austin"; state = "TX"; zip = "78701"; country = "US" }
    val service = com.obtetix.util.TomoService.getInstance()
    // The result type is not used here, but ask still waits until the cart answers before the
    // address is sent.
    ask<Any>(activity) { service.addToCart(it, productSaleId, null) }
    ask<com.obtetix.model.Order>(activity) { service.addShippingAddress(address, it) }
    // The same address serves for shipping and billing. The answer to adding the card is the order
    // under review.
    return ask<com.obtetix.model.Order>(activity) { service.addBillingMethod(address, "tok_visa_4242_1230", it) }.result!!
}

/** Orders a Tripod Floor Lamp by card as the signed-in user, the way checkout's calls do; gives the order's number. */
fun placeOrder(activity: android.app.Activity): String {
    // The order returned for review is not needed, because placeOrder acts on the cart that the
    // server now holds for this session.
    readyToOrder(activity, 1002)
    // The !! fails when placing the order fails. The order's number is what screens such as the
    // order history show.
    return ask<com.obtetix.model.Order>(activity) { com.obtetix.util.TomoService.getInstance().placeOrder(it) }.result!!.number
}

/** Opens the sign-up wall that this intent starts, on its login page. */
fun loginPage(wall: android.content.Intent): com.obtetix.login.LoginActivity {
    // Fails at once when the intent doesn't name LoginActivity, before any activity is started.
    org.junit.Assert.assertEquals(com.obtetix.login.LoginActivity::class.java.name, wall.component!!.className)
    val login = open(wall) as com.obtetix.login.LoginActivity
    // The login screen's ViewPager is the first child of the content view.
    val pager = login.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as androidx.viewpager.widget.ViewPager
    // The login page is the pager's last page, so its index is the page count minus one.
    pager.currentItem = pager.adapter!!.count - 1
    // The page's views are created after the page change, so the wait lasts until its button text
    // appears.
    Shop.waitFor("the login page") { findText(pager, "Continue with Facebook") != null }
    return login
}

/** Opens the sheet menu that this button of the fragment shows, and picks the label in it. */
fun pickInSheet(fragment: androidx.fragment.app.Fragment, button: Int, label: String) {
    // The button shows the sheet, but the fragment transaction that adds it completes later.
    fragment.requireView().findViewById<View>(button).performClick()
    // The sheet is a child fragment of this fragment, so it is looked for in childFragmentManager.
    Shop.waitFor("the sheet") { fragment.childFragmentManager.fragments.any { it is SheetMenuFragment } }
    // The sheet is a dialog with its own window, so the label is searched in that dialog's decor
    // view, not in the fragment's views.
    clickText((fragment.childFragmentManager.fragments.first { it is SheetMenuFragment } as SheetMenuFragment).requireDialog().window!!.decorView, label)
}

/** Signs in on the wall's login page through the Facebook stand-in, as the user with these Graph "me" fields. */
fun signInWithFacebook(login: android.app.Activity, me: String) {
    // The Graph fields are set before the tap and reset to null in finally, so a failed wait
    // doesn't leave them in place for the next test.
    com.facebook.login.LoginManager.signInAs(org.json.JSONObject(me))
    try {
        clickText(login.window.decorView, "Continue with Facebook")
        // The login activity finishing after the tap marks a finished sign-in.
        Shop.waitFor("the signed-in start") { login.isFinishing }
    } finally {
        com.facebook.login.LoginManager.signInAs(null)
    }
}

/** The Compose nodes shown under root, merged as a screen reader reads them. */
fun composeNodes(root: View): List<androidx.compose.ui.semantics.SemanticsNode> = when {
    // Each Compose host gives its whole semantics tree. Merging folds child texts into the node
    // that screen readers would read.
    root is androidx.compose.ui.platform.ViewRootForTest -> root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    // Ordinary view groups are searched, so Compose hosts nested anywhere inside views are found.
    root is ViewGroup -> (0 until root.childCount).flatMap { composeNodes(root.getChildAt(it)) }
    else -> emptyList()
}

/** Every text in the Compose content under root. */
fun composeTexts(root: View) = composeNodes(root).flatMap { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty() }.map { it.text }

/** Taps the Compose control that shows this text. */
fun composeClick(root: View, text: String) {
    // The first node whose text list holds this exact text is chosen.
    val node = composeNodes(root).firstOrNull { n -> n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty().any { it.text == text } }
        ?: throw AssertionError("No \"$text\" in " + composeTexts(root))
    // The config lookup throws when the node has no click action, and the !! fails when that
    // action is null.
    node.config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
}
