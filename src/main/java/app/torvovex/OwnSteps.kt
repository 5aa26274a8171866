package app.torvovex

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The phone's own step counter (TYPE_STEP_COUNTER), sampled into a private file of
 *  "time value" lines; step figures are the counter's rises between samples. */
object OwnSteps {
    private const val FILE = "own-steps.txt"
    private const val KEEP_MS = 40L * 24 * 3600_000

    fun hasSensor(ctx: Context): Boolean =
        ctx.getSystemService(SensorManager::class.java)?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null

    /** ACTIVITY_RECOGNITION is a runtime permission from API 29. */
    fun permitted(ctx: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED

    /** Stores the counter's current value with the time of that reading. Call off the main thread. */
    @Synchronized
    fun sample(ctx: Context) {
        if (!permitted(ctx)) return
        val sm = ctx.getSystemService(SensorManager::class.java) ?: return
        val sensor = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return
        val got = CountDownLatch(1)
        var reading: SensorEvent? = null
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) { if (reading == null) reading = e; got.countDown() }
            override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}
        }
        sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        got.await(5, TimeUnit.SECONDS)
        sm.unregisterListener(listener)
        val e = reading ?: return
        // The event's timestamp is on the boot clock, in nanoseconds.
        val at = System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() - e.timestamp) / 1_000_000
        val kept = samples(ctx).filter { it.first > at - KEEP_MS } + (at to e.values[0].toLong())
        File(ctx.filesDir, FILE).writeText(kept.joinToString("") { "${it.first} ${it.second}\n" })
    }

    /** Stored (time, counter value) pairs, oldest first. */
    private fun samples(ctx: Context): List<Pair<Long, Long>> {
        val f = File(ctx.filesDir, FILE)
        if (!f.exists()) return emptyList()
        return f.readLines().mapNotNull { l ->
            val p = l.split(' ')
            if (p.size == 2) p[0].toLongOrNull()?.let { t -> p[1].toLongOrNull()?.let { t to it } } else null
        }.sortedBy { it.first }
    }

    /** Steps in [from, to): each rise counts where the later sample lies; after a drop (a reboot
     *  restarted the counter) the new value is what was walked since. */
    fun stepsBetween(ctx: Context, from: Long, to: Long): Long {
        if (to <= from) return 0
        return samples(ctx).zipWithNext().filter { (_, b) -> b.first in from until to }
            .sumOf { (a, b) -> if (b.second >= a.second) b.second - a.second else b.second }
    }

    /** That local day's steps, or null when no sample lies in it. */
    fun daySteps(ctx: Context, date: LocalDate): Long? {
        val zone = ZoneId.systemDefault()
        val from = date.atStartOfDay(zone).toInstant().toEpochMilli()
        val to = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        if (samples(ctx).none { it.first in from until to }) return null
        return stepsBetween(ctx, from, to)
    }
}
