package app.torvovex

import android.Manifest
import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.hardware.Sensor
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

/** LimitWorker's rules, each run by WorkManager as the bridge asks (checkLimitsNow). */
@RunWith(RobolectricTestRunner::class)
class LimitWorkerTest {
    @get:Rule val clock = LocalClock()

    private fun sortedListOf(vararg texts: String) = texts.sorted()

    private fun limitNotices() = notices().filter { it.channelId == LimitWorker.CHANNEL }.map { it.text() }.sorted()

    @Test fun appLimitsWarnAtThreeQuartersAndLoseWhenOver() {
        clock.at(12)
        usageAccess()
        install("com.example.blocks", "Blocks", ApplicationInfo.CATEGORY_GAME)
        install("com.google.android.youtube", "YouTube")
        used("com.instagram.android", 100, 50)
        used("com.example.blocks", 40, 20)
        used("com.google.android.youtube", 15, 5)
        val bridge = startApp().bridge
        bridge.setWatch("""[{"id":"p_t","name":"Total","type":"total","limit":100},
            {"id":"p_a","name":"Insta","type":"app","pkgs":["com.instagram.android"],"limit":40},
            {"id":"p_n","name":"Tube","type":"app","names":["YouTube"],"limit":12},
            {"id":"p_c","name":"Games","type":"category","cat":"game","limit":26},
            {"id":"p_s","name":"Social","type":"category","cat":"social","limit":100},
            {"id":"p_z","name":"No limit","type":"total","limit":0},
            {"id":"p_o","name":"Off Insta","type":"off","pkgs":["com.instagram.android"]},
            {"id":"p_x","name":"Off chess","type":"off","names":["Chess"]}]""")
        bridge.checkLimitsNow()
        assertEquals(emptyList<String>(), limitNotices())  // no notification grant yet
        grant(Manifest.permission.POST_NOTIFICATIONS)
        bridge.checkLimitsNow()
        bridge.checkLimitsNow()
        assertEquals(sortedListOf(
            "You've used 1h 20m of 1h 40m today. 20m left.",
            "You've gone over today's limit of 40m, so this one's lost.",
            "You've used 10m of 12m today. 2m left.",
            "You've used 20m of 26m today. 6m left.",
            "You spent a minute in an app you're staying off, so this one's lost. Try again with a new challenge.",
        ), limitNotices())
    }

    @Test fun phoneFreeHoursWarnThenLose() {
        clock.at(23, 30)
        usageAccess()
        grant(Manifest.permission.POST_NOTIFICATIONS)
        used("com.instagram.android", 20, 18)
        used("com.example.blocks", 55, 50)
        val bridge = startApp().bridge
        bridge.setWatch("""[{"id":"b1","name":"Late","type":"block","from":"23:00","to":"07:00"},
            {"id":"b2","name":"Evening","type":"block","from":"22:30","to":"07:00"}]""")
        bridge.checkLimitsNow()
        assertEquals(sortedListOf(
            "Phone-free hours are on. Put the phone down now. You have about a minute left before you're out.",
            "You used your phone during phone-free hours, so this one's lost.",
        ), limitNotices())
        assertTrue(prefs().getBoolean("${LocalDate.now()}-b2-over", false))
    }

    @Test fun stepPotsLoseOnAMissedDayAndNudgeInTheEvening() {
        clock.at(20)
        ShadowSystemClock.advanceBy(Duration.ofDays(3))
        grant(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACTIVITY_RECOGNITION)
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        reading(0, 56 * 60) { OwnSteps.sample(app) }      // two days ago, 12:00
        reading(3000, 24 * 60) { OwnSteps.sample(app) }   // yesterday 20:00: 3,000 steps
        reading(4000, 10 * 60) { OwnSteps.sample(app) }   // today 10:00: 1,000 steps
        sensors.removeSensor(sensors.getSensorList(Sensor.TYPE_STEP_COUNTER).single())
        val today = LocalDate.now()
        val y = today.minusDays(1)
        val bridge = startApp().bridge
        bridge.setWatch("""[{"id":"s_1","name":"Daily","type":"steps","goal":5000,"start":"$y","days":3},
            {"id":"p_2","name":"Today","type":"steps","goal":1500,"start":"$today","days":2},
            {"id":"p_3","name":"Sum","type":"stepsTotal","goal":10000,"start":"$y","days":2},
            {"id":"p_4","name":"Long","type":"stepsTotal","goal":10000,"start":"$today","days":3},
            {"id":"p_5","name":"Ended","type":"steps","goal":5000,"start":"${y.minusDays(5)}","days":2},
            {"id":"p_6","name":"Bad","type":"steps","goal":5000,"start":"someday"}]""")
        bridge.checkLimitsNow()
        assertEquals(sortedListOf(
            "You finished yesterday on 3,000 of 5,000 steps, so this one's lost. Try again with a new challenge.",
            "500 steps to go today. A 20-minute walk is about 2,000 steps.",
            "Last day: 6,000 steps to go before midnight.",
            "9,000 steps to go, with 2 days left after today.",
        ), limitNotices())
    }

    @Test fun wakePotsRemindBeforeLoseAfterAndRemindOnTheEve() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        val bridge = startApp().bridge
        fun runAt(hour: Int, minute: Int): List<String> {
            clock.at(hour, minute)
            val today = LocalDate.now()
            bridge.setWatch("""[{"id":"w1","name":"Up","type":"wake","by":"07:00","start":"$today","days":2},
                {"id":"w2","name":"Done","type":"wake","by":"07:00","start":"$today","checked":"$today"},
                {"id":"w3","name":"Soon","type":"wake","by":"06:30","start":"${today.plusDays(1)}"}]""")
            app.getSystemService(NotificationManager::class.java).cancelAll()
            bridge.checkLimitsNow()
            return limitNotices()
        }
        assertEquals(listOf("Time to get up! Scan your wake-up spot before 7:00 AM."), runAt(6, 30))
        assertEquals(emptyList<String>(), runAt(7, 2))
        assertEquals(sortedListOf("You didn't check in by 7:00 AM, so this one's lost. Try again with a new challenge.",
            "Tomorrow: check in by 7:00 AM. Set an alarm, and make sure your wake-up item is where you left it.",
            "Tomorrow: check in by 6:30 AM. Set an alarm, and make sure your wake-up item is where you left it."),
            runAt(21, 30))
    }

    @Test fun weeklyReportOnSundayFromSevenPm() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        val bridge = startApp().bridge
        // The zone offsets (up to 18 h either way) that put "now" on a Sunday evening, or just before it.
        val utc = Instant.now().atOffset(ZoneOffset.UTC)
        fun offsetFor(at: (OffsetDateTime) -> Boolean) = (-72..72).map { it * 15 * 60 }
            .firstOrNull { at(utc.withOffsetSameInstant(ZoneOffset.ofTotalSeconds(it))) }
        fun reports() = notices().count { it.channelId == LimitWorker.WEEKLY_CHANNEL }
        val before = offsetFor { it.dayOfWeek == DayOfWeek.SUNDAY && it.hour == 17 }
            ?: offsetFor { it.dayOfWeek != DayOfWeek.SUNDAY && it.hour in 20..22 }!!
        clock.offset(before)
        bridge.checkLimitsNow()
        assertEquals(0, reports())
        val sunday = offsetFor { it.dayOfWeek == DayOfWeek.SUNDAY && it.hour in 19..22 } ?: return  // not reachable from this day of the week
        clock.offset(sunday)
        bridge.checkLimitsNow()
        bridge.checkLimitsNow()
        assertEquals(1, reports())
    }
}
