package app.torvovex

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import androidx.work.WorkManager
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After fun unpublishService() = unpublishHealthConnect()

    @Test fun startShowsScreensWithBridgeAndSetsUpChecks() {
        val a = startApp()
        assertEquals("android", a.bridge.platform())
        assertEquals("file:///android_asset/index.html", shadowOf(a.web).lastLoadedUrl)
        assertTrue(a.web.settings.javaScriptEnabled && a.web.settings.domStorageEnabled)
        val nm = app.getSystemService(NotificationManager::class.java)
        for (c in listOf("limits", "friends", "weekly", "wake-alarm")) assertNotNull(c, nm.getNotificationChannel(c))
        assertEquals(1, WorkManager.getInstance(a).getWorkInfosForUniqueWork("torvovex-limits").get().size)
    }

    @Test fun requestStepsOpensHealthConnectGrantOrItsStorePage() {
        val a = startApp()
        a.bridge.requestStepsAccess()
        assertTrue(shadowOf(a).nextStartedActivity.data.toString().startsWith("market://details?id=com.google.android.apps.healthdata"))
        publishHealthConnect()
        a.bridge.requestStepsAccess()
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.action)
        assertTrue(asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            .contains("android.permission.health.READ_STEPS"))
    }

    @Test fun scannedCodeReachesThePage() {
        val a = startApp()
        a.bridge.scanCode()
        val scan = shadowOf(a).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, scan.intent.component!!.className)
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "wake-7\"x"))
        assertEquals("onScan(\"wake-7\\\"x\")", shadowOf(a.web).lastEvaluatedJavascript)
        a.bridge.scanCode()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("onScan(\"\")", shadowOf(a.web).lastEvaluatedJavascript)
    }

    @Test fun setThemeColoursWindowAndBars() {
        val a = startApp()
        a.bridge.setTheme(true)
        assertEquals(a.getColor(R.color.ink), a.window.statusBarColor)
        assertEquals(a.getColor(R.color.ink), a.window.navigationBarColor)
        a.bridge.setTheme(false)
        assertEquals(a.getColor(R.color.bg), a.window.statusBarColor)
    }

    @Test fun justUpdatedOnceAfterVersionRiseNotOnFirstStart() {
        assertFalse(startApp().bridge.justUpdated())
        prefs().edit().putInt("last_version", BuildConfig.VERSION_CODE - 1).commit()
        val bridge = startApp().bridge
        assertTrue(bridge.justUpdated())
        assertFalse(bridge.justUpdated())
    }
}
