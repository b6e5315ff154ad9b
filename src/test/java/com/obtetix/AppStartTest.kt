package com.obtetix

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AppStartTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun launcherIntent(): Intent =
        context.packageManager.getLaunchIntentForPackage(context.packageName)!!

    @Test
    fun startShowsTheSalesFeedFromTheShopServer() {
        Shop.server
        val intent = launcherIntent().putExtra(MainNavActivity.OPEN_EXTRA_KEY, true)
        val activity = Robolectric.buildActivity(MainNavActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        Shop.waitFor("the sales feed") { Shop.texts(root).any { it.contains("MODERN LIGHTING", ignoreCase = true) } }
    }
}
