package app.torvovex

import android.Manifest
import android.app.AlarmManager
import android.provider.Settings
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Test fun armedAlarmRingsThenArmsTheNext() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        grant(Manifest.permission.POST_NOTIFICATIONS)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
            ShadowMediaPlayer.MediaInfo(60_000, 0))
        val a = startApp()
        val now = System.currentTimeMillis()
        a.bridge.setAlarms("""[{"at":${now + 600_000},"name":"Room","kind":"room"},
            {"at":${now + 2_000},"name":"Early birds","kind":"wake"},{"at":${now - 60_000},"kind":"wake"}]""")
        val armed = alarms.peekNextScheduledAlarm()!!
        assertEquals(now + 2_000, armed.triggerAtTime)
        assertEquals(1, alarms.scheduledAlarms.size)

        Thread.sleep(1_100)  // the alarm's time has come
        armed.operation!!.send()
        shadowOf(a.mainLooper).idle()
        assertEquals("wake", a.bridge.alarmRinging())
        assertEquals("Early birds: scan your wake-up item to check in.",
            notices().single { it.channelId == WakeAlarm.CHANNEL }.text())
        val opened = shadowOf(app).nextStartedActivity
        val screen = Robolectric.buildActivity(AlarmActivity::class.java, opened).setup().get()
        val views = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals("Time to get up", (views.getChildAt(0) as TextView).text)
        assertEquals("Early birds: scan your wake-up item to check in.", (views.getChildAt(1) as TextView).text)
        views.getChildAt(2).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertEquals(now + 600_000, alarms.peekNextScheduledAlarm()!!.triggerAtTime)

        val player = shadowOf(AlarmSound.player)
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        a.bridge.alarmLow(true)
        assertEquals(0.2f, player.leftVolume, 0.001f)
        a.bridge.alarmLow(false)
        assertEquals(1f, player.leftVolume, 0.001f)
        a.bridge.stopAlarm()
        assertEquals("", a.bridge.alarmRinging())
        assertEquals(ShadowMediaPlayer.State.END, player.state)
        assertTrue(notices().none { it.channelId == WakeAlarm.CHANNEL })
    }

    @Test fun nothingArmedForAnEmptyOrBrokenListAndStatusTellsPermissions() {
        val a = startApp()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        a.bridge.setAlarms("""[{"at":${System.currentTimeMillis() + 60_000}}]""")
        a.bridge.setAlarms("not json")
        assertNull(alarms.peekNextScheduledAlarm())
        a.bridge.setAlarms("[]")
        assertNull(alarms.peekNextScheduledAlarm())
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        a.bridge.setAlarms("""[{"at":${System.currentTimeMillis() + 60_000}}]""")
        assertNull(alarms.peekNextScheduledAlarm())
        assertFalse(JSONObject(a.bridge.alarmStatus()).getBoolean("exact"))
        a.bridge.openAlarmSettings()
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(a).nextStartedActivity.action)
    }
}
