/*
 * Runs as a periodic WorkManager job that checks the user's challenges and posts notices about
 * them. Each run pulls inbox items from a cloud RPC endpoint, samples steps, may post the Sunday
 * report, then walks a JSON list of challenges kept in shared preferences and judges each one by
 * its type. Every notice goes through notifyOnce, which stores its key in those same preferences
 * so that the key fires only once. Keys carry a date, so daily checks start fresh each day. Losses
 * go through out, which also reports pot ids to the cloud once per key. schedule starts the loop,
 * and createChannel registers the channels that notices are posted to.
 */
package app.torvovex

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** Re-checks your running challenges every 15 minutes and warns you as you approach a limit. */
class LimitWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    companion object {
        const val CHANNEL = "limits"
        const val FRIENDS_CHANNEL = "friends"
        const val KEY_API = "cloud_key"
        const val KEY_DEVICE = "cloud_device"
        const val KEY_URL = "cloud_url"
        const val KEY_WATCH = "watch"
        const val PREFS = "torvovex"
        const val WEEKLY_CHANNEL = "weekly"

        /** Schedules the periodic check loop. */
        fun schedule(ctx: Context) {
            // Fifteen minutes is the shortest interval WorkManager allows for periodic work. KEEP
            // leaves an existing schedule alone, so calling this on every launch does not restart
            // the timer.
            PeriodicWorkRequest.Builder(LimitWorker::class.java, 15, TimeUnit.MINUTES).build()
                .also {
                    WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                        "torvovex-limits", ExistingPeriodicWorkPolicy.KEEP, it)
                }
        }

        /**
         * Channels need API 26 or later. Creating a channel whose id already exists only updates
         * its name and description and keeps the user's own settings.
         */
        fun createChannel(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Limit alerts", NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = "Warnings when you're close to or over a challenge limit" })
            nm.createNotificationChannel(
                NotificationChannel(FRIENDS_CHANNEL, "Friends", NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = "Friend requests and pot invites" })
            nm.createNotificationChannel(
                NotificationChannel(WEEKLY_CHANNEL, "Weekly report", NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = "Your week of screen time, steps and mornings, every Sunday evening" })
        }
    }

    /**
     * Order per run: inbox, step sampling, weekly report, then the watch list. Step and wake
     * challenges are judged even when usage access is missing.
     */
    override fun doWork(): Result {
        val ctx = applicationContext
        checkInbox(ctx)
        OwnSteps.sample(ctx)
        // Sunday evening: the weekly report.
        val nowDt = LocalDateTime.now()
        // Fires on any run from 19:00 on Sunday. The key holds the date, so the many runs that
        // evening post one report.
        if (nowDt.dayOfWeek == DayOfWeek.SUNDAY && nowDt.hour >= 19) {
            notifyOnce(ctx, "report-${nowDt.toLocalDate()}", "Your week in Torvovex",
                "See how your screen time, steps and mornings went this week.", WEEKLY_CHANNEL)
        }
        // Personal challenges. App rules need usage access.
        val usageOk = UsageReader.hasAccess(ctx)

        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With nothing stored, the default "[]" gives an empty loop and the run just succeeds.
        val watch = JSONArray(prefs.getString(KEY_WATCH, "[]") ?: "[]")
        val today = LocalDate.now().toString()

        for (i in 0 until watch.length()) {
            val w = watch.getJSONObject(i)
            val id = w.getString("id")
            val name = w.getString("name")
            val type = w.getString("type")

            // Steps pots are judged from the step source, not usage access.
            if (type == "steps" || type == "stepsTotal") {
                checkSteps(ctx, w, id, name, type)
                continue
            }
            // Wake up: check in by a time.
            if (type == "wake") { checkWake(ctx, w, id, name); continue }

            // Every type below this point needs app usage data, so all of them are skipped without
            // usage access.
            if (!usageOk) continue

            val pkgs = w.optJSONArray("pkgs")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
            val names = w.optJSONArray("names")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
            val cat = w.optString("cat")
            val from = w.optString("from", "22:00")
            val to = w.optString("to", "07:00")
            // Minutes used today for this challenge's apps, names or category. The from/to window
            // is passed along for the phone-free type.
            val used = UsageReader.todayMinutesFor(ctx, type, pkgs, names, cat, from, to)
            val limit = w.optInt("limit", 0)

            // Staying off: ANY use is a loss. Phone-free hours: warn, then out (a minute grace).
            if (type == "off") {
                // The key holds the day, so one loss notice and one report are made per day at
                // most.
                if (used >= 1) out(ctx, id, "$today-$id-over", name,
                    "You spent a minute in an app you're staying off, so this one's lost. Try again with a new challenge.")
                continue
            }
            if (type == "block") {
                // The key uses the night from blockNight rather than today's date. Used 1–2
                // minutes gives one warning; 3 or more is a loss.
                val night = UsageReader.blockNight(from, to)
                if (used > 2) { out(ctx, id, "$night-$id-over", name,
                    "You used your phone during phone-free hours, so this one's lost.") }
                else if (used >= 1) {
                    notifyOnce(ctx, "$night-$id-warn", name,
                        "Phone-free hours are on. Put the phone down now. You have about a minute left before you're out.")
                }
                continue
            }

            if (limit <= 0) continue                    // no limit set: nothing to check
            if (used > limit) {                          // over => report the loss, show a notice
                out(ctx, id, "$today-$id-over", name,
                    "You've gone over today's limit of ${fmt(limit)}, so this one's lost.")
            } else if (used * 4 >= limit * 3) {          // >= 75% => warning
                notifyOnce(ctx, "$today-$id-75", name,
                    "You've used ${fmt(used)} of ${fmt(limit)} today. ${fmt(limit - used)} left.")
            }
        }
        return Result.success()
    }

    /** A loss: show the notice once, and if this is a pot, report it to the cloud once. */
    private fun out(ctx: Context, id: String, key: String, title: String, text: String) {
        notifyOnce(ctx, key, title, text)
        // Pot ids start with "p_" or "s_". The two-character prefix is cut off before sending (see
        // substring(2)).
        if (!id.startsWith("p_") && !id.startsWith("s_")) return  // only pot ids are reported
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The reported flag is kept apart from the notice key. If the RPC fails, the notice is not
        // shown again, but the report is retried on the next run.
        if (prefs.getBoolean("reported-$key", false)) return // already reported
        val device = prefs.getString(KEY_DEVICE, null) ?: return
        val body = JSONObject().put("p_key", device).put("p_pot", id.substring(2))
        // rpc returns null when the URL or key is missing, on a non-2xx status, or on any
        // exception. Only a success sets the flag.
        if (rpc(ctx, "hp_device_report", body) != null) {
            prefs.edit().putBoolean("reported-$key", true).apply()
        }
    }

    /** Step pots: a missed daily goal loses the pot; after 7pm, nudge about the steps still to go. */
    private fun checkSteps(ctx: Context, w: JSONObject, id: String, name: String, type: String) {
        if (!StepsReader.anyAccess(ctx)) return
        if (StepsReader.healthConnectForegroundOnly(ctx)) return
        val goal = w.optLong("goal", 0L); if (goal <= 0) return
        val now = LocalDateTime.now(); val today = now.toLocalDate()
        // A missing or unparsable start date means this challenge is skipped on this run.
        val start = try { LocalDate.parse(w.optString("start")) } catch (e: Exception) { return }
        // The last day is inclusive: start on the 1st with days 7 gives the 7th. days defaults to
        // 1, so last equals start.
        val last = start.plusDays(w.optLong("days", 1L) - 1)

        if (type == "steps") {
            // Yesterday is complete once today starts: judge it.
            val y = today.minusDays(1)
            if (!y.isBefore(start) && !y.isAfter(last)) {
                val s = StepsReader.daySteps(ctx, y)
                if (s != null && s < goal) {
                    out(ctx, id, "$y-$id-over", name,
                        "You finished yesterday on ${steps(s)} of ${steps(goal)} steps, so this one's lost. Try again with a new challenge.")
                    // After a loss, today's nudge is skipped.
                    return
                }
            }
            // Today: one nudge after 7pm if the goal isn't reached yet.
            if (now.hour >= 19 && !today.isAfter(last) && !today.isBefore(start)) {
                val s = StepsReader.daySteps(ctx, today) ?: return
                if (s < goal) notifyOnce(ctx, "$today-$id-steps", name,
                    "${steps(goal - s)} steps to go today. A 20-minute walk is about 2,000 steps.")
            }
        } else {
            // Total over the challenge: from 7pm, say how far off the goal it is.
            if (now.hour < 19 || today.isBefore(start) || today.isAfter(last)) return
            // Sums every day from start through today inclusive. Days with no reading add 0.
            var total = 0L; var d = start
            while (!d.isAfter(today)) { total += StepsReader.daySteps(ctx, d) ?: 0L; d = d.plusDays(1) }
            // Counts the days after today. With today the 5th and last the 7th, this gives 2. On
            // the last day it is 0, which picks the "Last day" text.
            val daysLeft = ChronoUnit.DAYS.between(today, last)
            if (total < goal) notifyOnce(ctx, "$today-$id-steps", name, if (daysLeft == 0L)
                "Last day: ${steps(goal - total)} steps to go before midnight."
                else "${steps(goal - total)} steps to go, with $daysLeft ${if (daysLeft == 1L) "day" else "days"} left after today.")
        }
    }

    /** Wake up pots: a reminder before the check-in time, a loss after it, and an eve-before reminder. */
    private fun checkWake(ctx: Context, w: JSONObject, id: String, name: String) {
        // by defaults to 07:00. An unparsable time skips the challenge.
        val by = try { LocalTime.parse(w.optString("by", "07:00")) } catch (e: Exception) { return }
        val start = try { LocalDate.parse(w.optString("start")) } catch (e: Exception) { return }
        val last = start.plusDays(w.optLong("days", 1L) - 1)
        val now = LocalDateTime.now(); val today = now.toLocalDate()
        // For example, 07:00 becomes "7:00 AM".
        val byLabel = by.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))

        // Today, unless already checked in.
        if (!today.isBefore(start) && !today.isAfter(last)) {
            // "checked" holds the date of the last check-in as ISO text, so only a check-in made
            // today counts.
            if (w.optString("checked") != today.toString()) {
                val t = now.toLocalTime()
                // Both ends are exclusive. With by 07:00, the reminder window is 06:15–07:00 and a
                // loss comes only after 07:05. Between 07:00 and 07:05 nothing happens.
                if (t.isAfter(by.minusMinutes(45)) && t.isBefore(by)) {
                    notifyOnce(ctx, "$today-$id-wake", name,
                        "Time to get up! Scan your wake-up spot before $byLabel.")
                } else if (t.isAfter(by.plusMinutes(5))) {
                    out(ctx, id, "$today-$id-over", name,
                        "You didn't check in by $byLabel, so this one's lost. Try again with a new challenge.")
                }
            }
        }
        // The eve of the next round: set the alarm, put the spot in reach.
        val tomorrow = today.plusDays(1)
        // From 21:00, if tomorrow is part of the challenge. The key uses tomorrow's date, so the
        // reminder does not repeat that evening.
        if (now.hour >= 21 && !tomorrow.isBefore(start) && !tomorrow.isAfter(last)) {
            notifyOnce(ctx, "$tomorrow-$id-eve", name,
                "Tomorrow: check in by $byLabel. Set an alarm, and make sure your wake-up item is where you left it.")
        }
    }

    /** Show each inbox item from the cloud once. */
    private fun checkInbox(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val device = prefs.getString(KEY_DEVICE, null) ?: return
        val body = JSONObject().put("p_key", device)
        // The server is expected to answer with a JSON array. Anything else is dropped at the
        // parse below.
        val out = rpc(ctx, "hp_device_inbox", body) ?: return
        val arr = try { JSONArray(out) } catch (e: Exception) { return }
        for (i in 0 until arr.length()) {
            val m = arr.getJSONObject(i)
            // The "inbox-" prefix keeps server keys apart from challenge keys in the shared flag
            // space, so each item is shown only once however often the server returns it.
            notifyOnce(ctx, "inbox-" + m.getString("key"), m.getString("title"), m.getString("text"), FRIENDS_CHANNEL)
        }
    }

    // ---- cloud ----
    private fun rpc(ctx: Context, fn: String, body: JSONObject): String? {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val url = prefs.getString(KEY_URL, null) ?: return null
        val key = prefs.getString(KEY_API, null) ?: return null
        return try {
            // Calls the RPC path under the stored base URL as a POST with a JSON body. The stored
            // API key goes in the apikey header. Both timeouts are 10 seconds.
            val conn = (URL("$url/rest/v1/rpc/$fn").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 10000; readTimeout = 10000; doOutput = true
                setRequestProperty("apikey", key); setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val ok = conn.responseCode in 200..299
            // On a non-2xx status, the error stream is read and then thrown away.
            val out = (if (ok) conn.inputStream else conn.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            conn.disconnect()
            // On success, returns the body, or "" when there is none. Callers test only for null,
            // so a body-less 2xx still counts as success in out.
            if (ok) out ?: "" else null
        } catch (e: Exception) { null }
    }

    /**
     * Minutes as text: 45 gives "45m", 120 gives "2h", 95 gives "1h 35m".
     */
    private fun fmt(m: Int) = when { m < 60 -> "${m}m"; m % 60 == 0 -> "${m / 60}h"; else -> "${m / 60}h ${m % 60}m" }

    /**
     * Grouped with commas in every locale: 12345 gives "12,345".
     */
    private fun steps(n: Long) = String.format(Locale.US, "%,d", n)

    private fun notifyOnce(ctx: Context, key: String, title: String, text: String, channel: String = CHANNEL) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(key, false)) return  // already fired this exact notice
        // On Android 13 and later, without the notification permission this returns before setting
        // the flag. The same notice can then still fire on a later run once permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return

        // Tapping the notice opens MainActivity. With request code 0 and the same intent, every
        // notice shares one PendingIntent.
        val open = PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_stat_torvovex)
            .setContentTitle(title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open).setAutoCancel(true).build()
        // The id comes from the key's hash. The same key always maps to the same id, so re-posting
        // it replaces the shown notice instead of adding another.
        NotificationManagerCompat.from(ctx).notify(key.hashCode(), n)
        // The key is marked only after notify is called, so an early return above leaves it free
        // to fire later.
        prefs.edit().putBoolean(key, true).apply()
    }
}
