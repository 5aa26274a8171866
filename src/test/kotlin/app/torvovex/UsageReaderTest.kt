/*
 * Checks UsageReader and the bridge's usage calls against events fed to Robolectric's
 * UsageStatsManager shadow through the used helper. It covers per-app and per-category day totals,
 * time windows that cross midnight, label matching and category lookup. LocalClock fixes the local
 * hour so minutes-ago offsets land at known clock times, and usageAccess switches the app-op that
 * the day and window calls depend on.
 */
package app.torvovex

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager

@RunWith(RobolectricTestRunner::class)
class UsageReaderTest {
    @get:Rule val clock = LocalClock()

    @Test fun dayUsageSumsSessionsAndLeavesOutLaunchersAndItself() {
        clock.at(12)
        val bridge = startApp().bridge
        val today = LocalDate.now().toString()
        used("com.instagram.android", 60, 40, "Feed")
        // Feed and Reels overlap from 50 to 40 minutes ago; the expected 30 minutes means the
        // union 60..30 is counted, not 20 + 20.
        used("com.instagram.android", 50, 30, "Reels")        // open beside Feed: counted once, 60..30
        // With no pause event, the screen-off event 15 minutes ago is what closes this session,
        // giving 25 − 15 = 10 minutes.
        used("com.example.blocks", 25, null)                  // ended by the screen going off
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(ShadowUsageStatsManager.EventBuilder
            .buildEvent().setPackage("android").setTimeStamp(System.currentTimeMillis() - 15 * 60_000)
            .setEventType(UsageEvents.Event.SCREEN_NON_INTERACTIVE).build())
        // Open up to now, so it adds 5 minutes.
        used("com.google.android.youtube", 5, null)           // still open
        // Left out of the totals as a launcher, since the resolve info added below makes it answer
        // the HOME intent.
        used("com.example.home", 120, 100)
        // The app's own nine minutes are left out as well.
        used(app.packageName, 99, 90)
        // Gives the game its label and category; the other two packages get their categories
        // without being installed.
        install("com.example.blocks", "Blocks", ApplicationInfo.CATEGORY_GAME)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.home"; name = "Home" } })

        // With usage access refused, both calls answer empty results rather than failing.
        usageAccess(false)
        assertEquals(JSONObject().put("date", today).put("total", 0).put("apps", org.json.JSONArray())
            .put("cats", JSONObject()).toString(), bridge.getDayUsage(today))  // no usage access yet
        assertEquals(0, bridge.getWindowUsage(today, "00:00", "23:59"))
        usageAccess()
        val day = JSONObject(bridge.getDayUsage(today))
        // 30 + 10 + 5 = 45.
        assertEquals(45, day.getInt("total"))
        val apps = day.getJSONArray("apps")
        // Apps come ordered by minutes, most first, each tagged with its category.
        assertEquals(listOf("com.instagram.android:30:social", "com.example.blocks:10:game", "com.google.android.youtube:5:video"),
            (0 until apps.length()).map { apps.getJSONObject(it).run { "${getString("pkg")}:${getInt("min")}:${getString("cat")}" } })
        assertEquals("Blocks", apps.getJSONObject(1).getString("label"))
        // The expected string also fixes the key order as social, video, game, which differs from
        // the app order.
        assertEquals("""{"social":30,"video":5,"game":10}""", day.getJSONObject("cats").toString())
    }

    @Test fun labelsMatchShortNamesExactlyAndLongOnesAsWordPrefix() {
        // Case and a trailing space don't stop a short name from matching.
        assertTrue(UsageReader.labelMatches("IG ", listOf("ig")))
        // A short name must match whole, not as the start of a longer label.
        assertFalse(UsageReader.labelMatches("IGTV", listOf("IG")))
        assertTrue(UsageReader.labelMatches("YouTube", listOf("YouTube")))
        // Any name in the list may match; here the second matches as the label's leading words.
        assertTrue(UsageReader.labelMatches("Candy Crush Saga", listOf("x", "Candy Crush")))
        // These expect "YouTube" to match only whole, so longer labels that start with it fail.
        assertFalse(UsageReader.labelMatches("YouTube Music", listOf("YouTube")))
        assertFalse(UsageReader.labelMatches("YouTube Studio", listOf("YouTube")))
        assertFalse(UsageReader.labelMatches("YouTube", listOf("You")))
        assertFalse(UsageReader.labelMatches("YouTube", emptyList()))
    }

    @Test fun categoriesFromKnownListsThenTheAppsOwn() {
        // Known package names decide first (the WhatsApp and Netflix packages are not installed);
        // otherwise the installed app's category is used, with CATEGORY_AUDIO mapped to "video"
        // and an undefined category to an empty string.
        install("com.example.talk", "Talk", ApplicationInfo.CATEGORY_SOCIAL)
        install("com.example.radio", "Radio", ApplicationInfo.CATEGORY_AUDIO)
        install("com.example.notes", "Notes")
        assertEquals(listOf("social", "video", "social", "video", ""),
            listOf("com.whatsapp", "com.netflix.mediaclient", "com.example.talk", "com.example.radio", "com.example.notes")
                .map { UsageReader.categoryOf(app, it) })
    }

    @Test fun windowsAndBlockNightsRunPastMidnight() {
        // Local 01:00 puts the session below across midnight.
        clock.at(1)
        usageAccess()
        val bridge = startApp().bridge
        val yesterday = LocalDate.now().minusDays(1).toString()
        used("com.instagram.android", 90, 30)                 // 23:30 to 00:30
        // A window is named by the date it starts on and runs on into the next day, so all 60
        // minutes fall inside 23:00..06:00.
        assertEquals(60, bridge.getWindowUsage(yesterday, "23:00", "06:00"))
        // Only 23:45 to 00:15 overlaps the session: 30 minutes.
        assertEquals(30, bridge.getWindowUsage(yesterday, "23:45", "00:15"))
        // At 01:00, a 22:00–07:00 night began on the previous date.
        assertEquals(yesterday, UsageReader.blockNight("22:00", "07:00"))
        // A night starting at 00:30 began today, half an hour before now.
        assertEquals(LocalDate.now().toString(), UsageReader.blockNight("00:30", "07:00"))
        clock.at(23)
        // At 23:00 the 22:00 night began on the same date.
        assertEquals(LocalDate.now().toString(), UsageReader.blockNight("22:00", "07:00"))
    }
}
