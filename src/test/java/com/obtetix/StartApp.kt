/*
 * Runs the app by hand against a shop server on a fixed port, read from the shop.port property
 * with 8080 as the default. The app is launched from its launcher past the sign-up wall. Once the
 * home feed shows, the visible texts are printed and a PNG of the screen is written. Because
 * Shop.server is not used, this test starts and stops its own server and sets the URL properties
 * itself before launching.
 */
package com.obtetix

import android.graphics.Bitmap
import android.graphics.Canvas
import com.obtetix.util.TomoService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import shopserver.ShopServer
import java.io.File

/**
 * The start command (see README): the shop server, then the app from its launcher, on the home feed;
 * prints the texts on screen and saves target/start.png. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = ShopServer.start(Integer.getInteger("shop.port", 8080))
        System.setProperty(TomoService.BASE_URL_PROPERTY, server.baseUrl())
        System.setProperty("obtetix.search_host", server.searchHost())
        println("Shop server on " + server.baseUrl())
        val activity = launchApp { it.putExtra(MainNavActivity.OPEN_EXTRA_KEY, true) }
        val root = activity.window.decorView
        Shop.waitFor("the home feed") { Shop.texts(root).any { it.contains("MODERN LIGHTING") } }
        println("On screen: " + Shop.texts(root).filter { it.isNotBlank() })
        // Native graphics mode makes draw render real pixels, and the tall qualifier fits more of
        // the feed into the picture.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // The file path is relative to the working directory. PNG is lossless, so the quality of
        // 100 has no effect.
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
        server.stop()
    }
}
