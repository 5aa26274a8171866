package app.torvovex

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.os.IInterface
import android.os.OutcomeReceiver
import android.os.Process
import android.os.SystemClock
import java.time.Duration
import kotlin.concurrent.thread
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowUsageStatsManager
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.lang.reflect.Proxy
import java.util.TimeZone
import java.util.concurrent.Executor
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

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

/** Grants permissions; the package info's flags show them too, as Health Connect reads them there. */
fun grant(vararg permissions: String) {
    shadowOf(app).grantPermissions(*permissions)
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).run {
        requestedPermissionsFlags = requestedPermissions.map {
            if (app.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0
        }.toIntArray()
    }
}

fun prefs() = app.getSharedPreferences("torvovex", Context.MODE_PRIVATE)

/** Moves "now" to a chosen local time by setting the default zone (the app reads LocalDateTime.now()),
 *  and puts the machine's zone back after the test. */
class LocalClock : ExternalResource() {
    private val machineZone = TimeZone.getDefault()

    override fun after() = TimeZone.setDefault(machineZone)

    fun offset(seconds: Int) = TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(seconds)))

    /** The local time of day is now about [hour]:[minute]. */
    fun at(hour: Int, minute: Int = 0) {
        val utc = Instant.now().atZone(ZoneOffset.UTC).toLocalTime().toSecondOfDay() / 60
        offset((Math.floorMod(hour * 60 + minute - utc + 720, 1440) - 720) * 60)
    }
}

/** Waits for work the app runs on its own threads that ends by posting to the main thread. */
fun idleUntil(done: () -> Boolean) {
    repeat(200) {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
}

val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))

/** Runs [read] (which samples the counter) while the counter reads [steps], [minutesAgo] ago. */
fun <T> reading(steps: Int, minutesAgo: Long, read: () -> T): T {
    var result: T? = null
    val t = thread { result = read() }
    while (sensors.listeners.isEmpty()) Thread.sleep(5)
    val at = SystemClock.elapsedRealtimeNanos() - Duration.ofMinutes(minutesAgo).toNanos()
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)).setValues(floatArrayOf(steps.toFloat()))
        .setTimestamp(at).build())
    t.join()
    @Suppress("UNCHECKED_CAST") return result as T
}

fun usageAccess(allowed: Boolean = true) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
    AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)

/** A foreground session of [pkg] from [fromMinAgo] to [toMinAgo] minutes ago (null: still open). */
fun used(pkg: String, fromMinAgo: Long, toMinAgo: Long?, cls: String = "$pkg.Main") {
    val usm = shadowOf(app.getSystemService(UsageStatsManager::class.java))
    val now = System.currentTimeMillis()
    fun event(minAgo: Long, type: Int) = usm.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg)
        .setClass(cls).setTimeStamp(now - minAgo * 60_000).setEventType(type).build())
    event(fromMinAgo, UsageEvents.Event.ACTIVITY_RESUMED)
    if (toMinAgo != null) event(toMinAgo, UsageEvents.Event.ACTIVITY_PAUSED)
}

fun install(pkg: String, label: String, category: Int = ApplicationInfo.CATEGORY_UNDEFINED) =
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; this.category = category }
    })

/** Publishes Health Connect's platform service, so the app finds Health Connect present. */
fun publishHealthConnect() {
    val hc = Class.forName("android.health.connect.aidl.IHealthConnectService")
    @Suppress("UNCHECKED_CAST")
    ShadowServiceManager.addBinderService("healthconnect", hc as Class<IInterface>,
        Proxy.newProxyInstance(hc.classLoader, arrayOf(hc)) { _, _, _ -> null } as IInterface)
}

/** Takes the service and its records back; a platform service would outlive the test otherwise. */
fun unpublishHealthConnect() {
    ReflectionHelpers.getStaticField<MutableMap<String, Any>>(ShadowServiceManager::class.java, "binderServices").remove("healthconnect")
    ShadowHealthConnect.records.clear()
}

/** Health Connect's platform store for tests: keeps step records, reads those that start in a range,
 *  and totals them for the origins asked for (all origins when none are named). */
@Implements(HealthConnectManager::class)
class ShadowHealthConnect {
    companion object {
        val records = mutableListOf<StepsRecord>()

        fun add(pkg: String, method: Int, count: Long, start: Instant) = records.add(StepsRecord.Builder(
            Metadata.Builder().setDataOrigin(DataOrigin.Builder().setPackageName(pkg).build()).setRecordingMethod(method).build(),
            start, start.plusSeconds(600), count).build())

        private fun inRange(range: TimeRangeFilter) = (range as TimeInstantRangeFilter).let { f ->
            records.filter { !it.startTime.isBefore(f.startTime) && it.startTime.isBefore(f.endTime) }
        }
    }

    @Implementation
    fun <T : Record> readRecords(request: ReadRecordsRequest<T>, executor: Executor,
                                 receiver: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) {
        @Suppress("UNCHECKED_CAST")
        receiver.onResult(ReadRecordsResponse(inRange((request as ReadRecordsRequestUsingFilters<T>).timeRangeFilter) as List<T>, -1))
    }

    @Implementation
    fun <T> aggregate(request: AggregateRecordsRequest<T>, executor: Executor,
                      receiver: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>) {
        val origins = request.dataOriginsFilters.map { it.packageName }
        val counted = inRange(request.timeRangeFilter).map { it.metadata.dataOrigin.packageName to it.count }
            .filter { origins.isEmpty() || it.first in origins }
        receiver.onResult(AggregateRecordsResponse(mapOf<Int, AggregateResult<*>>(StepsRecord.STEPS_COUNT_TOTAL.aggregationTypeIdentifier to
            AggregateResult(counted.sumOf { it.second }).setDataOrigins(counted.map { it.first }))))
    }
}
