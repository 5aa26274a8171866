package app.torvovex

import android.content.Intent
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: Robolectric is the host. As Android does at process start, the manifest's start-up
 *  provider runs first (WorkManager); then the launcher opens MainActivity, which sets the rest going. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.torvovex.androidx-startup")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("app.torvovex")
        val screen = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        screen.updates.join()
        val url = shadowOf(screen.web).lastLoadedUrl
        println("MainActivity loaded $url")
        val page = if (url.startsWith("file:///android_asset/")) screen.assets.open(url.substringAfter("android_asset/")).reader().readText()
            else java.io.File(java.net.URI(url)).readText()
        println(page)
        println("appVersion(): " + screen.bridge.appVersion())
    }
}
