package app.torvovex

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject

/**
 * The JS interface exposed to the web app. Calls arrive off the UI thread.
 */
class WebBridge(private val activity: MainActivity) {

    @JavascriptInterface fun platform() = "android"

    /** Has the user granted the (special, user-toggled) "usage access" permission? */
    @JavascriptInterface
    fun hasUsageAccess(): Boolean = UsageReader.hasAccess(activity)

    /** Open the system screen where the user grants usage access. */
    @JavascriptInterface
    fun openUsageAccessSettings() {
        // startActivity runs on the UI thread because bridge calls arrive on a background thread.
        activity.runOnUiThread {
            // Some builds have no usage-access screen and throw. They fall back to the general
            // settings page.
            try {
                activity.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
            } catch (e: Exception) {
                activity.startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        }
    }

    /** Whole-day usage as JSON {date,total,apps,cats}; empty when there is no access. */
    @JavascriptInterface
    fun getDayUsage(date: String): String =
        if (UsageReader.hasAccess(activity)) UsageReader.dayUsageJson(activity, date)
        else """{"date":"$date","total":0,"apps":[],"cats":{}}"""

    /** Minutes of usage inside a time window. */
    @JavascriptInterface
    fun getWindowUsage(date: String, from: String, to: String): Int =
        if (UsageReader.hasAccess(activity)) UsageReader.windowMinutes(activity, date, from, to) else 0

    /** Hand the phone's watched apps + limits to the background worker, and schedule checks. */
    @JavascriptInterface
    fun setWatch(json: String) {
        // Stored before scheduling so the worker finds the new list. "torvovex" is the same private
        // file used by justUpdated and requestActivity.
        activity.getSharedPreferences("torvovex", android.content.Context.MODE_PRIVATE).edit().putString("watch", json).apply()
        LimitWorker.schedule(activity)
    }

    /** Run a limit check right now. */
    @JavascriptInterface
    fun checkLimitsNow() {
        val req = androidx.work.OneTimeWorkRequest.Builder(LimitWorker::class.java).build()
        // Each call enqueues another one-time request. No unique name is used, so repeated calls
        // can queue several checks.
        androidx.work.WorkManager.getInstance(activity).enqueue(req)
    }

    /** Cloud config for the background worker. */
    @JavascriptInterface
    fun setCloud(url: String, apiKey: String, deviceKey: String) {
        // All three keys go in one edit, so the worker never sees a mix of old and new values.
        // clearCloud leaves the schedule in place.
        activity.getSharedPreferences("torvovex", android.content.Context.MODE_PRIVATE).edit()
            .putString("cloud_url", url).putString("cloud_key", apiKey).putString("cloud_device", deviceKey)
            .apply()
        LimitWorker.schedule(activity)
    }

    @JavascriptInterface
    fun clearCloud() {
        activity.getSharedPreferences("torvovex", android.content.Context.MODE_PRIVATE).edit()
            .remove("cloud_url").remove("cloud_key").remove("cloud_device").apply()
    }

    /** Step tracking status for the web app. */
    @JavascriptInterface
    fun stepsStatus(): String = StepsReader.trackingStatus(activity)

    /** Health Connect availability. */
    @JavascriptInterface
    fun healthConnectStatus(): String = StepsReader.status(activity)

    /** Did the user already grant steps access somewhere? */
    @JavascriptInterface
    fun hasStepsAccess(): Boolean = StepsReader.anyAccess(activity)

    /** Per-source step breakdown for a day. Takes a fresh own-sensor sample first when
     *  the date is today. */
    @JavascriptInterface
    fun getStepSources(date: String): String {
        // An unparseable date yields "{}", unlike the {"steps":-1,...} shape used when no data
        // exists for a valid day.
        val d = try { java.time.LocalDate.parse(date) } catch (e: Exception) { return "{}" }
        // The sample must come before the read so today's total includes the latest sensor count.
        // Past days are read as stored.
        if (d == java.time.LocalDate.now()) OwnSteps.sample(activity)
        val day = StepsReader.day(activity, d) ?: return """{"steps":-1,"sources":[]}"""
        val arr = JSONArray()
        day.sources.forEach {
            arr.put(JSONObject().put("name", it.name).put("steps", it.steps)
                .put("watch", it.watch).put("counted", it.counted))
        }
        return JSONObject().put("steps", day.steps).put("sources", arr).toString()
    }

    /** Ask for steps access. */
    @JavascriptInterface
    fun requestStepsAccess() {
        activity.runOnUiThread { activity.requestSteps() }
    }

    @JavascriptInterface
    fun openHealthConnect() {
        activity.runOnUiThread { StepsReader.openHealthConnect(activity) }
    }

    /** Steps for one day (-1 = unknown). Takes a fresh own-sensor sample first when the
     *  date is today. */
    @JavascriptInterface
    fun getDaySteps(date: String): Long = try {
        val d = java.time.LocalDate.parse(date)
        if (d == java.time.LocalDate.now()) OwnSteps.sample(activity)
        // A missing value and any exception, including a bad date, both come back as -1.
        StepsReader.daySteps(activity, d) ?: -1L
    } catch (e: Exception) { -1L }

    /** A stamp for the check-in clock; see WakeClock.stamp. */
    @JavascriptInterface
    fun checkInStamp(): String = WakeClock.stamp(activity)

    /** Resolves a check-in stamp; see WakeClock.resolve. */
    @JavascriptInterface
    fun resolveCheckIn(elapsed: Long, boot: Int): Long =
        WakeClock.resolve(activity, elapsed, boot)

    /** Steps taken between two instants. Takes a fresh own-sensor sample first. */
    @JavascriptInterface
    fun getStepsBetween(from: Long, to: Long): Long {
        // Sampled on every call, whatever the range, so a range that ends now is up to date.
        OwnSteps.sample(activity)
        return StepsReader.stepsBetween(activity, from, to)
    }

    /** Program the on-device wake alarms. */
    @JavascriptInterface
    fun setAlarms(json: String) { WakeAlarm.setAll(activity, json) }

    /** Which alarm sound is ringing right now. */
    @JavascriptInterface
    fun alarmRinging(): String = AlarmSound.kind

    /** Stop the ringing alarm. */
    @JavascriptInterface
    fun stopAlarm() { activity.runOnUiThread { AlarmSound.stop(activity) } }

    /** Set whether the alarm rings low. */
    @JavascriptInterface
    fun alarmLow(low: Boolean) {
        activity.runOnUiThread { AlarmSound.setLow(low) }
    }

    /** Platform status for the alarm UI: exact-alarm permission + full-screen availability. */
    @JavascriptInterface
    fun alarmStatus(): String = JSONObject()
        .put("exact", WakeAlarm.canSchedule(activity))
        .put("fullScreen", WakeAlarm.canFullScreen(activity))
        .toString()

    /** Deep-link into the system settings screen for the alarm permissions. */
    @JavascriptInterface
    fun openAlarmSettings() {
        activity.runOnUiThread {
            // The full-screen-intent permission screen exists from API 34. Older builds get the
            // app info page.
            val intent: Intent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${activity.packageName}"))
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}"))
            }
            // If no screen handles the intent, the call does nothing.
            try { activity.startActivity(intent) } catch (_: Exception) {}
        }
    }

    /** The wake-alarm QR as an image data URL. */
    @JavascriptInterface
    fun wakeQrImage(value: String): String = WakeQr.dataUrl(value)

    /** Send the wake-alarm QR to the system print queue. */
    @JavascriptInterface
    fun printWakeQr(value: String) { activity.runOnUiThread { WakeQr.print(activity, value) } }

    /** Hand the wake-alarm QR image to the system share sheet. */
    @JavascriptInterface
    fun shareWakeQr(value: String) { activity.runOnUiThread { WakeQr.share(activity, value) } }

    /** Scan any QR with the camera. */
    @JavascriptInterface
    fun scanCode() { activity.runOnUiThread { activity.scanCode() } }

    // --- self-update ---

    /** The newest update: {version,name,size} or "". */
    @JavascriptInterface
    fun updateInfo(): String {
        // With no known update the result is "", not JSON, so the caller must check for empty
        // before parsing.
        val u = Updater.apk ?: return ""
        // opt* accessors give 0 or "" for missing fields rather than throwing.
        return JSONObject().put("version", u.optInt("version")).put("name", u.optString("name"))
            .put("size", u.optLong("size")).toString()
    }

    /** Download + install the newer version. */
    @JavascriptInterface
    fun startUpdate() { activity.runOnUiThread { activity.startAppUpdate() } }

    /** Version line for the About panel: app version + adopted screens version. */
    @JavascriptInterface
    fun appVersion(): String =
        "${BuildConfig.VERSION_NAME} · screens ${Updater.screensVersion(activity)}"

    /** Whether the app was just updated; the flag is consumed on first read. */
    @JavascriptInterface
    fun justUpdated(): Boolean {
        val p = activity.getSharedPreferences("torvovex", android.content.Context.MODE_PRIVATE)
        val v = p.getBoolean("just_updated", false)
        // Removed only when true, so the second call returns false. The in-memory value changes at
        // once even though apply() writes to disk later.
        if (v) p.edit().remove("just_updated").apply()
        return v
    }

    /** Follow the in-app theme toggle. */
    @JavascriptInterface
    fun setTheme(dark: Boolean) {
        activity.runOnUiThread { activity.setDark(dark) }
    }

    // --- setup wizard ---

    /** Ask for POST_NOTIFICATIONS (a no-op below Android 13). */
    @JavascriptInterface
    fun requestNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                activity, android.Manifest.permission.POST_NOTIFICATIONS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED) return
        activity.runOnUiThread {
            androidx.core.app.ActivityCompat.requestPermissions(
                activity, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 42)
        }
    }

    /** All setup states at once. */
    @JavascriptInterface
    fun setupStatus(): String {
        // getSystemService may return null, handled below.
        val pm = activity.getSystemService(android.os.PowerManager::class.java)
        return JSONObject()
            .put("notifications", androidx.core.app.NotificationManagerCompat.from(activity)
                .areNotificationsEnabled())
            .put("activity", OwnSteps.permitted(activity))
            .put("activitySensor", OwnSteps.hasSensor(activity))
            .put("battery", pm?.isIgnoringBatteryOptimizations(activity.packageName) ?: true)
            .put("exact", WakeAlarm.canSchedule(activity))
            .put("fullScreen", WakeAlarm.canFullScreen(activity))
            .toString()
    }

    /** Deep-link to the right system screen, as close to the switch as one can land. */
    @JavascriptInterface
    fun openSetting(which: String) {
        activity.runOnUiThread {
            val pkg = activity.packageName
            // Any value other than "notifications" opens the app info page.
            val intent = when (which) {
                "notifications" ->
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                else ->
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg"))
            }
            try { activity.startActivity(intent) } catch (_: Exception) {
                // A build without the requested screen gets the app info page instead.
                try {
                    activity.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg")))
                } catch (_: Exception) {}
            }
        }
    }

    /** Ask for ACTIVITY_RECOGNITION. Once asked before and no rationale is shown anymore
     *  (denied for good), open the app's settings page instead. */
    @JavascriptInterface
    fun requestActivity() {
        // Below API 29 ACTIVITY_RECOGNITION is not a runtime permission, so there is nothing to
        // ask for.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q || OwnSteps.permitted(activity)) return
        val prefs = activity.getSharedPreferences("torvovex", android.content.Context.MODE_PRIVATE)
        val asked = prefs.getBoolean("asked_activity", false)
        activity.runOnUiThread {
            // shouldShowRequestPermissionRationale is also false before the first request, so only
            // the stored "asked" flag tells "never asked" apart from "denied for good"; in that
            // case the system shows no dialog, so the settings page is the only way forward.
            val hardDenied = asked && !androidx.core.app.ActivityCompat
                .shouldShowRequestPermissionRationale(
                    activity, android.Manifest.permission.ACTIVITY_RECOGNITION)
            if (hardDenied) {
                openSetting("app")
            } else {
                // Set before the request so that a later call can treat a missing rationale as a
                // permanent denial.
                prefs.edit().putBoolean("asked_activity", true).apply()
                androidx.core.app.ActivityCompat.requestPermissions(
                    activity, arrayOf(android.Manifest.permission.ACTIVITY_RECOGNITION), 43)
            }
        }
    }
}
