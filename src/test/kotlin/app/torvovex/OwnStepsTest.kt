/*
 * Checks the app's step counts through the screens' bridge from two sources. The first is the
 * device step counter, which the reading helper feeds one sensor event per sample call. The second
 * is a Health Connect store faked by ShadowHealthConnect. LocalClock pins the local hour so sample
 * times and records fall on known days, and the @After hook removes the published service and its
 * records before the next test.
 */
package app.torvovex

import android.Manifest
import android.hardware.Sensor
import android.health.connect.datatypes.Metadata
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class OwnStepsTest {
    @get:Rule val clock = LocalClock()

    @After fun unpublishService() = unpublishHealthConnect()

    @Test fun sampledCounterGivesDayAndRangeStepsAcrossARestart() {
        clock.at(12)
        // Moves elapsed time three days on, so a reading stamped 26 hours back still comes after
        // the elapsed clock's zero.
        ShadowSystemClock.advanceBy(Duration.ofDays(3))
        val bridge = startApp().bridge
        grant(Manifest.permission.ACTIVITY_RECOGNITION)
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        val today = LocalDate.now()
        // Each sample call blocks until the fed counter event arrives; with local time at 12:00,
        // minutes ago map to the times noted.
        reading(1000, 26 * 60) { OwnSteps.sample(app) }   // yesterday 10:00
        reading(1500, 14 * 60) { OwnSteps.sample(app) }   // yesterday 22:00
        reading(1800, 3 * 60) { OwnSteps.sample(app) }    // today 09:00
        // The counter drops from 1800 to 200, and the totals below expect those 200 to count as
        // new steps rather than a negative delta.
        reading(200, 2 * 60) { OwnSteps.sample(app) }     // 10:00, after a reboot
        reading(450, 60) { OwnSteps.sample(app) }         // 11:00
        // Yesterday holds only 1500 − 1000 = 500 from 10:00 to 22:00; the 300 taken between 22:00
        // and 09:00 are expected on today.
        assertEquals(500L, bridge.getDaySteps(today.minusDays(1).toString()))
        // Reading the day samples the counter again, so an event is fed: 300 + 200 + (450 − 200) =
        // 750 up to 11:00, plus 480 − 450 = 30.
        assertEquals(750L + 30, reading(480, 0) { bridge.getDaySteps(today.toString()) })
        assertEquals(-1L, bridge.getDaySteps(today.minusDays(2).toString()))
        val now = System.currentTimeMillis()
        // The range is 09:30 to 11:30. The 200 credited at 10:00 and the 250 credited at 11:00
        // count, but the 30 credited at 12:00 falls outside.
        assertEquals(450L, reading(480, 0) { bridge.getStepsBetween(now - 150 * 60_000, now - 30 * 60_000) })
        // A range whose end comes before its start gives 0 and no error.
        assertEquals(0L, reading(480, 0) { bridge.getStepsBetween(now, now - 60_000) })
        assertEquals(780L, JSONObject(reading(480, 0) { bridge.getStepSources(today.toString()) }).getLong("steps"))
    }

    @Test fun withoutPermissionOrSensorNothingIsStored() {
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        // The counter exists before start, so only the missing permission keeps the day at -1
        // while "activitySensor" stays true.
        val bridge = startApp().bridge
        val today = LocalDate.now().toString()
        assertEquals(-1L, bridge.getDaySteps(today))
        assertFalse(bridge.hasStepsAccess())
        JSONObject(bridge.setupStatus()).run { assertFalse(getBoolean("activity")); assertTrue(getBoolean("activitySensor")) }

        grant(Manifest.permission.ACTIVITY_RECOGNITION)
        // Now the permission is granted but no step counter is left, which the bridge reports as
        // "unsupported".
        sensors.removeSensor(sensors.getSensorList(Sensor.TYPE_STEP_COUNTER).single())
        assertEquals(-1L, bridge.getDaySteps(today))
        assertTrue(bridge.hasStepsAccess())
        JSONObject(bridge.setupStatus()).run { assertTrue(getBoolean("activity")); assertFalse(getBoolean("activitySensor")) }
        assertEquals("unsupported", bridge.stepsStatus())
    }

    @Test @Config(shadows = [ShadowHealthConnect::class])
    fun healthConnectCountsTrustedOriginsLessTheirHandEnteredStepsByDayAndRange() {
        // At 12:00 local, records starting one to three hours back still fall on today.
        clock.at(12)
        val bridge = startApp().bridge
        // Published after start; the @After hook takes it and the records away again.
        publishHealthConnect()
        grant(StepsReader.READ)
        val now = Instant.now()
        val fit = "com.google.android.apps.fitness"
        ShadowHealthConnect.add(fit, Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, 3000, now.minusSeconds(3 * 3600))
        ShadowHealthConnect.add(fit, Metadata.RECORDING_METHOD_MANUAL_ENTRY, 500, now.minusSeconds(2 * 3600))
        ShadowHealthConnect.add("com.example.walk", Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, 800, now.minusSeconds(3600))
        ShadowHealthConnect.add("com.example.walk", Metadata.RECORDING_METHOD_MANUAL_ENTRY, 200, now.minusSeconds(3600))
        // 3000 is the fitness app's 3500 less its 500 hand-entered steps, and neither of the
        // example origin's records is counted.
        assertEquals(3000L, bridge.getDaySteps(LocalDate.now().toString()))
        // The four-hour range starts before every record, so it expects the same total as the day.
        assertEquals(3000L, bridge.getStepsBetween(now.minusSeconds(4 * 3600).toEpochMilli(), now.toEpochMilli()))
    }
}
