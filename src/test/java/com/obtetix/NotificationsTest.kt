/*
 * Robolectric tests for notifications and incoming links. The first test signs a new user in at
 * the wall, opens the notification inbox from the account tab and checks the badge, the inbox
 * pages, the opened sale and the stored last-read time. The second feeds a push message straight
 * to TomoMessagingService, then replays the posted notification's intent. The third resolves a
 * product link while the app is already open. follow opens the activity that takes a link, waits
 * for it to finish, then delivers the activity it started.
 */
package com.obtetix

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import com.obtetix.util.network.NetworkTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class NotificationsTest {
    @After
    fun tearDown() {
        closeApps()
        NetworkTask.clearCookieStore()
    }

    /** Follows a link as Android does: the activity whose intent filter takes it, then where that hands on to. */
    private fun follow(link: Intent): MainNavActivity {
        val dispatcher = open(link)
        // The dispatching activity finishes after handing on, so once it is finishing its started
        // intent can be read.
        Shop.waitFor("the link handed on") { dispatcher.isFinishing }
        return deliver(shadowOf(dispatcher).nextStartedActivity) as MainNavActivity
    }

    @Test
    fun theInboxListsTheServersNotificationsAndOpensOne() {
        Shop.server
        NetworkTask.clearCookieStore()
        // A new user signs in at the wall, which opens a second MainNavActivity.
        val login = loginPage(shadowOf(launchApp()).nextStartedActivity)
        // The sign-in is given a JSON profile with an id, an email and a location.
        signInWithFacebook(login, """{"id":"80","email":"inbox@example.com","location":{"name":"Austin, Texas"}}""")
        val app = open(shadowOf(login).nextStartedActivity) as MainNavActivity
        // The menu view's child at index 4 is the fifth tab, the account tab. The badge is looked
        // up again on every check because its visibility changes during the test.
        val accountTab = (app.findViewById<BottomNavigationView>(R.id.bottom_navigation).getChildAt(0) as BottomNavigationMenuView).getChildAt(4) as android.view.ViewGroup
        val badge = { accountTab.findViewById<android.view.View>(R.id.badge_notify) }
        app.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_settings
        val screen = app.window.decorView
        // The badge is visible before the inbox is opened, while its notifications are still
        // unread.
        Shop.waitFor("the badge for news") { findText(screen, "Notifications") != null && badge()?.visibility == android.view.View.VISIBLE }
        clickText(screen, "Notifications")
        val inbox = listOf("Modern Lighting is on now", "Last Call ends tonight", "New: Oakline Furniture",
            "The Nordhaus Store is open", "Floor lamps from $129", "Last Call: new markdowns")
        // The six titles span two pages, so this wait passes only once the second page has loaded.
        Shop.waitFor("the inbox's two pages") { inbox.all { findText(screen, it) != null } }
        // Opening the inbox clears the badge.
        Shop.waitFor("the badge cleared") { badge()?.visibility != android.view.View.VISIBLE }
        clickText(screen, "Last Call ends tonight")
        Shop.waitFor("the sale") { shownFragments(app) == listOf("SaleFragment") && findText(screen, "Linen Lounge Chair") != null }
        // The server keeps a list of push opens, and opening this notification must add one whose
        // text contains 901.
        assertTrue(Shop.server.pushOpens().any { it.toString().contains("901") })
        // Read to the end, the inbox's read point is its newest notification, two hours old.
        val lastRead = com.obtetix.util.SharedPreferencesUtils.getLastNotificationInboxRead(app).lastRead.time
        // 3600_000 ms is one hour, so the read point must be within 0.1 hours (6 minutes) of 2
        // hours ago.
        assertEquals(2.0, (System.currentTimeMillis() - lastRead) / 3600_000.0, 0.1)
    }

    @Test
    fun aPushMessageBecomesANotificationThatOpensItsSale() {
        Shop.server
        val context = RuntimeEnvironment.getApplication()
        val message = RemoteMessage.Builder("shop@fcm.googleapis.com").setData(mapOf(
            "message" to "Modern Lighting is on now", "deeplink" to "https://www.homegoods.example/sales/modern-lighting?open=1",
            "push_notification_campaign_id" to "900", "push_notification_campaign_launch_id" to "77")).build()
        // The service gets the message directly, as Firebase Messaging would deliver it.
        Robolectric.setupService(TomoMessagingService::class.java).onMessageReceived(message)

        // single() fails if no notification was posted or if more than one was.
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Modern Lighting is on now", shadowOf(shown).contentText)
        // savedIntent is the intent the notification's PendingIntent would fire, so a tap on the
        // notification is replayed through follow.
        val app = follow(shadowOf(shown.contentIntent).savedIntent)
        Shop.waitFor("the sale") { shownFragments(app) == listOf("SaleFragment") && findText(app.window.decorView, "Arc Floor Lamp") != null }
        // The open is recorded with the message's launch id, 77.
        Shop.waitFor("the open recorded") { Shop.server.pushOpens().any { it.toString().contains("77") } }
    }

    @Test
    fun aProductLinkOpensThatProductAlsoWhileTheAppIsOpen() {
        val home = launchPastTheWall()
        Shop.waitFor("the feed") { findText(home.window.decorView, "MODERN LIGHTING") != null }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.homegoods.example/sales/modern-lighting/arc-floor-lamp?open=1"))
        // The package manager picks the activity whose intent filter matches the link, as the
        // system would, and !! fails if none matches.
        val handler = RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, 0)!!.activityInfo
        // Naming that class makes the intent explicit, so it opens the resolved activity.
        val app = follow(link.setClassName(handler.packageName, handler.name))
        Shop.waitFor("the product") { shownFragments(app) == listOf("ProductFragment") && findText(app.window.decorView, "Add to cart") != null }
        // The product page shows its name in capitals.
        assertTrue(findText(app.window.decorView, "ARC FLOOR LAMP") != null)
    }
}
