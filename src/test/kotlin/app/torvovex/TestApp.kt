package app.torvovex

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.util.TimeZone
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

/** The backend stand-in's data folder (stubs/backend.sh hands it in). */
val backend: File get() = File(System.getProperty("backend.dir") ?: "target/backend")

/** Launches MainActivity as the launcher does; WorkManager runs work at once on the calling thread. */
fun startApp(): MainActivity {
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder()
        .setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build())
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.updates.join() }
}

/** The bridge as the screens get it. */
val MainActivity.bridge: WebBridge get() = shadowOf(web).getJavascriptInterface("Android") as WebBridge

fun notices(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

fun Notification.text(): String = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

fun prefs() = app.getSharedPreferences("torvovex", 0)

/** Sets the default zone so that the local time of day is now about [hour]:[minute]. */
fun localTime(hour: Int, minute: Int = 0) {
    val utc = Instant.now().atZone(ZoneOffset.UTC).toLocalTime().toSecondOfDay() / 60
    val off = Math.floorMod(hour * 60 + minute - utc + 720, 1440) - 720
    TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(off * 60)))
}

/** Waits for work the app runs on its own threads that ends by posting to the main thread. */
fun idleUntil(done: () -> Boolean) {
    repeat(200) {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
}
