/*
 * Drives the bridge from a started MainActivity and checks what each call leaves behind. That
 * covers preferences and unique WorkManager work for the limits worker, step answers on bad input,
 * permission requests and settings screens recorded by the activity shadow, and the wake-up QR
 * image, share and print. The QR test publishes a fake print service through ShadowServiceManager,
 * which the @After hook removes again.
 */
package app.torvovex

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.IInterface
import android.provider.Settings
import android.util.Base64
import androidx.work.WorkManager
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {

    /** A platform service published here would outlive the test otherwise. */
    @After fun unpublishService() {
        // Removing an absent key does nothing, so this also runs cleanly after tests that
        // published no print service.
        ReflectionHelpers.getStaticField<MutableMap<String, Any>>(ShadowServiceManager::class.java, "binderServices").remove("print")
    }

    @Test fun watchAndCloudAreStoredForTheWorkerAndScheduleIt() {
        val a = startApp()
        val work = WorkManager.getInstance(a)
        // True while any work under that unique name is in a state that is not finished.
        fun scheduled() = work.getWorkInfosForUniqueWork("torvovex-limits").get().any { !it.state.isFinished }
        // Cancelling first means only the call under test can make scheduled() true.
        work.cancelUniqueWork("torvovex-limits")
        a.bridge.setWatch("""[{"id":"p_1"}]""")
        assertEquals("""[{"id":"p_1"}]""", prefs().getString(LimitWorker.KEY_WATCH, null))
        assertTrue(scheduled())
        work.cancelUniqueWork("torvovex-limits")
        a.bridge.setCloud("https://cloud.example", "key", "dev")
        assertEquals(listOf("https://cloud.example", "key", "dev"),
            listOf(LimitWorker.KEY_URL, LimitWorker.KEY_API, LimitWorker.KEY_DEVICE).map { prefs().getString(it, null) })
        assertTrue(scheduled())
        a.bridge.clearCloud()
        assertFalse(prefs().contains(LimitWorker.KEY_URL) || prefs().contains(LimitWorker.KEY_API) || prefs().contains(LimitWorker.KEY_DEVICE))
    }

    @Test fun stepReadsAnswerBadDatesAndDaysWithoutData() {
        val bridge = startApp().bridge
        // A month of 13 doesn't parse, and the sources call answers an empty object.
        assertEquals("{}", bridge.getStepSources("2026-13-01"))
        // A string that is not a date gives -1 for the day.
        assertEquals(-1L, bridge.getDaySteps("yesterday"))
        // A valid date without any step data gives -1 and no sources.
        assertEquals("""{"steps":-1,"sources":[]}""", bridge.getStepSources("2026-01-05"))
        // A reversed range gives 0.
        assertEquals(0L, bridge.getStepsBetween(5_000, 1_000))
    }

    @Test fun permissionsAreAskedOnceThenTheSettingsPageOpens() {
        val a = startApp()
        a.bridge.requestNotifications()
        shadowOf(a).lastRequestedPermission.run {
            assertEquals(42, requestCode); assertEquals(Manifest.permission.POST_NOTIFICATIONS, requestedPermissions.single())
        }
        a.bridge.requestActivity()
        assertEquals(43, shadowOf(a).lastRequestedPermission.requestCode)
        grant(Manifest.permission.POST_NOTIFICATIONS)
        // Already granted, so nothing is requested and the last request code stays 43.
        a.bridge.requestNotifications()
        assertEquals(43, shadowOf(a).lastRequestedPermission.requestCode)
        // Each nextStartedActivity call takes one started intent off the queue, so draining it
        // leaves only what the next call starts.
        while (shadowOf(a).nextStartedActivity != null) continue  // the permission dialogs
        a.bridge.requestActivity()  // asked before and no rationale: denied for good
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        grant(Manifest.permission.ACTIVITY_RECOGNITION)
        a.bridge.requestActivity()
        // Once granted, asking again starts nothing.
        assertNull(shadowOf(a).nextStartedActivity)
        JSONObject(a.bridge.setupStatus()).run {
            assertTrue(getBoolean("notifications")); assertTrue(getBoolean("activity"))
            // Exact alarms are not granted here; battery and full-screen are only checked for
            // presence.
            assertFalse(getBoolean("exact")); assertTrue(has("battery") && has("fullScreen"))
        }
    }

    @Test fun openCallsStartTheScreensTheyName() {
        val a = startApp()
        fun opened() = shadowOf(a).nextStartedActivity
        a.bridge.openUsageAccessSettings()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, opened().action)
        a.bridge.openSetting("notifications")
        opened().run {
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, action)
            assertEquals("app.torvovex", getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
        a.bridge.openSetting("battery")
        // The battery page names the app through a package: URI.
        assertEquals("package:app.torvovex", opened().data.toString())
        // No Health Connect service is published in this test, and the expected target is the
        // store page for the id in the assertion.
        a.bridge.openHealthConnect()
        assertTrue(opened().data.toString().startsWith("market://details?id=com.google.android.apps.healthdata"))
    }

    /**
     * Native graphics mode gives real bitmap pixels, which the QR reader needs to decode the card.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun wakeQrDecodesSharesAndPrints() {
        val a = startApp()
        // wakeQrImage answers a data URI, and the text after "base64," is the PNG.
        val png = Base64.decode(a.bridge.wakeQrImage("torvovex-wake:abc123").substringAfter("base64,"), Base64.DEFAULT)
        val card = BitmapFactory.decodeByteArray(png, 0, png.size)
        // Feeding the PNG's pixels to ZXing's reader checks that the image scans back to the same
        // text.
        val pixels = IntArray(card.width * card.height).also { card.getPixels(it, 0, card.width, 0, 0, card.width, card.height) }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(card.width, card.height, pixels))))
        assertEquals("torvovex-wake:abc123", read.text)

        // Sharing starts a chooser, and the shared intent rides inside its EXTRA_INTENT.
        a.bridge.shareWakeQr("torvovex-wake:abc123")
        val shared = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        @Suppress("DEPRECATION") val uri = shared.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        // The stream is a content URI of the app's updates provider, and it must serve the same
        // bytes as the cached PNG.
        assertEquals("content://app.torvovex.updates", "${uri.scheme}://${uri.authority}")
        assertTrue(app.contentResolver.openInputStream(uri)!!.readBytes().contentEquals(
            java.io.File(a.cacheDir, "updates/torvovex-wake-code.png").readBytes()))

        // Printing needs the printing feature flag and an activity context.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PRINTING, true)
        // As Android does, the activity's context answers for the activity (PrintManager needs one).
        ReflectionHelpers.callInstanceMethod<Unit>(a.baseContext, "setOuterContext", ClassParameter.from(Context::class.java, a))
        val jobs = mutableListOf<String>()
        // The fake IPrintManager answers every call with null and records the job name, the first
        // argument of print.
        val printService = Class.forName("android.print.IPrintManager")
        @Suppress("UNCHECKED_CAST")
        ShadowServiceManager.addBinderService("print", printService as Class<IInterface>,
            Proxy.newProxyInstance(printService.classLoader, arrayOf(printService)) { _, m, args ->
                if (m.name == "print") jobs += args[0] as String
                null
            } as IInterface)
        a.bridge.printWakeQr("torvovex-wake:abc123")
        // Exactly one print job, under the name shown.
        assertEquals(listOf("Torvovex wake-up code"), jobs)
    }
}
