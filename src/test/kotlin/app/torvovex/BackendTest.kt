package app.torvovex

import android.Manifest
import android.content.Intent
import android.provider.Settings
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Through the app's own code against the backend stand-in (stubs/Backend.java). */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val host = "https://torvovex-backend.example"
    private val apiKey get() = File(backend, "apikey").readText().trim()
    private val storage = File(backend, "storage/app")
    @get:Rule val clock = LocalClock()

    @After fun cleanUp() {
        storage.listFiles()?.forEach { it.delete() }
        File(backend, "inbox/dev-inbox.json").delete()
    }

    @Test fun inboxItemsShowOnce() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        File(backend, "inbox/dev-inbox.json").writeText(
            """[{"key":"f1","title":"Sam","text":"Sam wants to be friends"},{"key":"p9","title":"Pot invite","text":"Join No phone at dinner"}]""")
        val bridge = startApp().bridge
        bridge.setCloud(host, apiKey, "dev-inbox")
        bridge.checkLimitsNow()
        bridge.checkLimitsNow()
        val shown = notices().filter { it.channelId == LimitWorker.FRIENDS_CHANNEL }
        assertEquals(listOf("Sam wants to be friends", "Join No phone at dinner"), shown.map { it.text() })
    }

    @Test fun lostPotIsReportedOnceRetriedWhileRefused() {
        clock.at(9)
        val reports = File(backend, "reports.txt")
        val before = if (reports.exists()) reports.readLines() else emptyList()
        val bridge = startApp().bridge
        val start = java.time.LocalDate.now()
        bridge.setWatch("""[{"id":"p_4242","name":"Up early","type":"wake","by":"07:00","start":"$start","days":3},
            {"id":"c_77","name":"Mine","type":"wake","by":"07:00","start":"$start","days":3}]""")
        bridge.setCloud(host, "wrong-key", "dev-report")
        bridge.checkLimitsNow()
        assertEquals(before, if (reports.exists()) reports.readLines() else emptyList<String>())
        bridge.setCloud(host, apiKey, "dev-report")
        bridge.checkLimitsNow()
        bridge.checkLimitsNow()
        assertEquals(before + "dev-report 4242", reports.readLines())
    }

    @Test fun checkInClockUsesServerTime() {
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 3)
        val bridge = startApp().bridge
        val stamp = JSONObject(bridge.checkInStamp())
        assertEquals(System.currentTimeMillis().toDouble(), stamp.getLong("server").toDouble(), 3_000.0)
        val elapsed = stamp.getLong("elapsed")
        assertEquals(System.currentTimeMillis() - 60_000.0, bridge.resolveCheckIn(elapsed - 60_000, 3).toDouble(), 3_000.0)
        assertEquals(-1L, bridge.resolveCheckIn(elapsed, 2))
        System.setProperty("https.proxyHost", "localhost"); System.setProperty("https.proxyPort", "9")
        try {
            assertEquals(-1L, bridge.resolveCheckIn(elapsed, 3))
            assertFalse(JSONObject(bridge.checkInStamp()).has("server"))
        } finally { System.clearProperty("https.proxyHost"); System.clearProperty("https.proxyPort") }
    }

    private fun versionFile(apk: Int, screens: Int) {
        File(storage, "version.json").writeText("""{"apk":{"version":$apk,"name":"0.9.$apk","size":4,"url":"$host/storage/v1/object/public/app/t.apk"},
            "screens":{"version":$screens,"url":"$host/storage/v1/object/public/app/screens.zip"}}""")
    }

    @Test fun newerVersionIsOfferedDownloadedAndAdopted() {
        File(storage, "t.apk").writeBytes(byteArrayOf(1, 2, 3, 4))
        ZipOutputStream(File(storage, "screens.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("index.html")); it.write("<p>screens 21</p>".toByteArray())
        }
        versionFile(12, 21)
        val a = startApp()
        assertEquals("""{"version":12,"name":"0.9.12","size":4}""", a.bridge.updateInfo())
        assertEquals("0.9.1 · screens 21", a.bridge.appVersion())
        assertEquals(Updater.screensDir(app).toURI().toString().replace("file:/", "file:///") + "index.html",
            shadowOf(startApp().web).lastLoadedUrl)

        a.bridge.startUpdate()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        a.bridge.startUpdate()
        var install: Intent? = null
        idleUntil { shadowOf(a).nextStartedActivity?.also { install = it } != null }
        val uri = install!!.data!!
        assertEquals("content://app.torvovex.updates", "${uri.scheme}://${uri.authority}")
        assertTrue(install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), app.contentResolver.openInputStream(uri)!!.readBytes())
    }

    @Test fun equalOrOlderVersionShowsAndAdoptsNothing() {
        versionFile(BuildConfig.VERSION_CODE, BuildConfig.SCREENS_VERSION)
        val a = startApp()
        assertEquals("", a.bridge.updateInfo())
        assertEquals("0.9.1 · screens 20", a.bridge.appVersion())
        assertEquals("file:///android_asset/index.html", shadowOf(a.web).lastLoadedUrl)
    }
}
