/*
 * Turns Android usage events into per-app foreground time, then classifies and summarizes it for
 * the day and for rules. foregroundMillis replays the event stream into clipped spans;
 * dayUsageJson, windowMinutes and todayMinutesFor all build on it, while categoryOf and
 * labelMatches decide which packages count toward a category or named-app rule. The only shared
 * mutable state is browserCache, filled on the first categoryOf call that reaches the browser
 * check. hasAccess reports whether this app holds the usage-stats app op.
 */
package app.torvovex

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

object UsageReader {

    fun hasAccess(ctx: Context): Boolean {
        val ops = ctx.getSystemService(AppOpsManager::class.java) ?: return false
        // Android Q and later use unsafeCheckOpNoThrow, older versions the deprecated
        // checkOpNoThrow; either way only MODE_ALLOWED counts, so default or ignored modes give
        // false.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName)
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName)
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /** Launchers (HOME apps), ourselves and the system UI — excluded from counts. */
    private fun ignoredPackages(ctx: Context): Set<String> {
        // Every activity answering the HOME intent is treated as a launcher, so all installed
        // launchers are ignored, not just the default one.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val launchers = ctx.packageManager.queryIntentActivities(home, PackageManager.MATCH_DEFAULT_ONLY)
            .map { it.activityInfo.packageName }.toSet()
        return launchers + ctx.packageName + "com.android.systemui"
    }

    /** Per-package foreground milliseconds in [start, end). */
    fun foregroundMillis(ctx: Context, start: Long, end: Long): Map<String, Long> {
        val usm = ctx.getSystemService(UsageStatsManager::class.java) ?: return emptyMap()
        val now = System.currentTimeMillis()
        // Clamping to now keeps a day bound that lies in the future from counting time that has
        // not passed; an empty or inverted window returns no data.
        val stop = end.coerceAtMost(now)
        if (stop <= start) return emptyMap()

        // Starting six hours early lets a session resumed before start still see its RESUMED
        // event, and addSpan trims it to start; a session opened longer ago than that is not
        // counted.
        val em = usm.queryEvents(start - 6 * 3600_000L, stop) // lookback for open sessions
        val ev = UsageEvents.Event()
        // openSince holds when a package's first resumed activity began; openActs holds its
        // resumed class names, so the package stays open until the last of them pauses.
        val openSince = HashMap<String, Long>()
        val openActs = HashMap<String, MutableSet<String>>()   // resumed activities per package
        val total = HashMap<String, Long>()

        fun addSpan(pkg: String, from: Long, to: Long) {
            // Clipping example: a span from 08:50 to 09:10 with start at 09:00 adds 10 minutes.
            val f = maxOf(from, start); val t = minOf(to, stop)
            if (t > f) total[pkg] = (total[pkg] ?: 0L) + (t - f)
        }
        // Screen-off and shutdown end every open session at that timestamp; because openActs is
        // cleared too, later pauses for those activities find no set and are skipped.
        fun closeAll(at: Long) {
            for ((pkg, from) in openSince) addSpan(pkg, from, at)
            openSince.clear(); openActs.clear()
        }

        while (em.hasNextEvent()) {
            em.getNextEvent(ev)
            val pkg = ev.packageName ?: continue
            // A missing class name becomes an empty string so the event still has a key in the
            // activity set.
            val cls = ev.className ?: ""
            when (ev.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED -> {
                    val acts = openActs.getOrPut(pkg) { HashSet() }
                    // Only the first resumed activity stamps the start; a second activity resuming
                    // in the same package does not reset it.
                    if (acts.isEmpty()) openSince[pkg] = ev.timeStamp
                    acts.add(cls)
                }
                UsageEvents.Event.ACTIVITY_PAUSED -> {
                    val acts = openActs[pkg] ?: continue
                    // A pause for a class that was never recorded is ignored; the span is added
                    // only when the last resumed activity of the package pauses.
                    if (acts.remove(cls) && acts.isEmpty()) {
                        val from = openSince.remove(pkg)
                        if (from != null) addSpan(pkg, from, ev.timeStamp)
                    }
                }
                UsageEvents.Event.SCREEN_NON_INTERACTIVE,
                UsageEvents.Event.DEVICE_SHUTDOWN -> closeAll(ev.timeStamp)
                else -> {}
            }
        }
        // Sessions still open when events run out are counted up to the clamped stop.
        for ((pkg, from) in openSince) addSpan(pkg, from, stop) // still open

        val ignore = ignoredPackages(ctx)
        return total.filterKeys { it !in ignore }
    }

    // ── per-app metadata ────────────────────────────────────────────────────
    private fun appInfo(ctx: Context, pkg: String): ApplicationInfo? =
        try { ctx.packageManager.getApplicationInfo(pkg, 0) } catch (_: PackageManager.NameNotFoundException) { null }

    private fun label(ctx: Context, pkg: String): String =
        appInfo(ctx, pkg)?.let { ctx.packageManager.getApplicationLabel(it).toString() } ?: pkg

    /** Label match: a short name ("IG") matches the label exactly; a longer one
     *  ("YouTube") matches as a word prefix — but never when it is followed by
     *  "Music", "Studio" or "Create" ("YouTube Studio"). */
    fun labelMatches(lbl: String, names: List<String>): Boolean {
        if (names.isEmpty()) return false
        // Names under three characters must equal the whole trimmed label ignoring case; longer
        // ones need a word boundary after the prefix, so "YouTube" matches "YouTube Kids" but not
        // "YouTubeX" or "YouTube Music".
        return names.any { n ->
            val t = lbl.trim()
            if (n.length < 3) t.equals(n, true)
            else Regex("^${Regex.escape(n)}\\b(?!\\s*(Music|Studio|Create))", RegexOption.IGNORE_CASE)
                .containsMatchIn(t)
        }
    }

    /**
     * These fixed sets are checked before browsers and manifest categories, so they override both.
     */
    private val KNOWN_SOCIAL = setOf(
        "com.instagram.android", "com.instagram.lite", "com.zhiliaoapp.musically",
        "com.ss.android.ugc.trill", "com.ss.android.ugc.aweme", "com.snapchat.android",
        "com.twitter.android", "com.facebook.katana", "com.facebook.lite", "com.reddit.frontpage",
        "com.pinterest", "com.tumblr", "com.linkedin.android", "com.whatsapp",
        "org.telegram.messenger", "com.discord")
    private val KNOWN_VIDEO = setOf(
        "com.google.android.youtube", "com.netflix.mediaclient", "com.amazon.avod.thirdpartyclient",
        "com.disney.disneyplus", "app.morphe.android.youtube", "app.revanced.android.youtube",
        "com.vanced.android.youtube", "tv.twitch.android.app", "in.startv.hotstar", "com.spotify.music")

    /**
     * The browser list is computed once per process; browsers installed later are not picked up,
     * and two threads racing here may both run the query, with the last write kept.
     */
    @Volatile
    private var browserCache: Set<String>? = null
    private fun browsers(ctx: Context): Set<String> = browserCache ?: run {
        // Any app that can handle a browsable https link counts as a browser; MATCH_ALL also
        // includes activities that are not default handlers.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        ctx.packageManager.queryIntentActivities(view, PackageManager.MATCH_ALL)
            .map { it.activityInfo.packageName }.toSet().also { browserCache = it }
    }

    /** "social" | "video" | "game" | "" */
    fun categoryOf(ctx: Context, pkg: String): String = when {
        pkg in KNOWN_SOCIAL -> "social"
        pkg in KNOWN_VIDEO -> "video"
        pkg in browsers(ctx) -> ""            // browsers get no category
        else -> when (appInfo(ctx, pkg)?.category) {
            ApplicationInfo.CATEGORY_SOCIAL -> "social"
            ApplicationInfo.CATEGORY_VIDEO, ApplicationInfo.CATEGORY_AUDIO -> "video"
            ApplicationInfo.CATEGORY_GAME -> "game"
            else -> ""
        }
    }

    // ── day summary ─────────────────────────────────────────────────────────
    private fun dayBounds(date: String): Pair<Long, Long> {
        // Bounds are midnight to next midnight in the system zone, so daylight-saving days span 23
        // or 25 hours.
        val zone = ZoneId.systemDefault()
        val d = LocalDate.parse(date)
        return d.atStartOfDay(zone).toInstant().toEpochMilli() to
               d.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    }

    /** {date,total,apps:[{pkg,label,min,cat}],cats:{social,video,game}} */
    fun dayUsageJson(ctx: Context, date: String): String {
        val (s, e) = dayBounds(date)
        val fg = foregroundMillis(ctx, s, e)
        val apps = JSONArray()
        val cats = HashMap<String, Long>()
        var total = 0L
        // Apps are listed by descending time; minutes are truncated, so apps under one minute are
        // left out of the list but still add to total and cats.
        for ((pkg, ms) in fg.entries.sortedByDescending { it.value }) {
            val min = ms / 60_000; total += ms
            val cat = categoryOf(ctx, pkg)
            if (cat.isNotEmpty()) cats[cat] = (cats[cat] ?: 0L) + ms
            if (min >= 1) apps.put(JSONObject()
                .put("pkg", pkg).put("label", label(ctx, pkg)).put("min", min).put("cat", cat))
        }
        // All three category keys are always present, zero when no app falls in them.
        val catsJson = JSONObject().put("social", (cats["social"] ?: 0L) / 60_000)
            .put("video", (cats["video"] ?: 0L) / 60_000)
            .put("game", (cats["game"] ?: 0L) / 60_000)
        return JSONObject().put("date", date).put("total", total / 60_000).put("apps", apps)
            .put("cats", catsJson).toString()
    }

    // ── rule checks ─────────────────────────────────────────────────────────
    /** Total foreground minutes inside an HH:MM..HH:MM local window of `date`. */
    fun windowMinutes(ctx: Context, date: String, from: String, to: String): Int {
        val zone = ZoneId.systemDefault()
        val d = LocalDate.parse(date)
        val f = LocalTime.parse(from)
        val t = LocalTime.parse(to)
        val start = d.atTime(f).atZone(zone).toInstant().toEpochMilli()
        // A "to" that is not after "from" moves the end to the next day: 22:00–06:00 on date D
        // runs from D 22:00 to D+1 06:00, and equal times give a full 24 hours.
        val endDay = if (t.isAfter(f)) d else d.plusDays(1)
        val end = endDay.atTime(t).atZone(zone).toInstant().toEpochMilli()
        return (foregroundMillis(ctx, start, end).values.sum() / 60_000).toInt()
    }

    /** Date a block window belongs to: a window that wraps midnight and has not
     *  ended yet belongs to the previous day's date. */
    fun blockNight(from: String, to: String): String {
        val now = LocalTime.now()
        val f = LocalTime.parse(from)
        val t = LocalTime.parse(to)
        // Example: for 22:00–06:00 at 02:00 the date is yesterday, at 23:00 it is today; a window
        // that does not wrap always belongs to today.
        val nightAlreadyStarted = !t.isAfter(f)        // window wraps midnight
        val belongs = if (nightAlreadyStarted && now.isBefore(t)) LocalDate.now().minusDays(1)
                      else LocalDate.now()
        return belongs.toString()
    }

    /** Minutes for today for a rule. */
    fun todayMinutesFor(ctx: Context, type: String, pkgs: List<String>, names: List<String>,
                        cat: String, from: String, to: String): Int {
        val today = LocalDate.now().toString()
        // Block rules measure their night window; every other type uses today's full-day totals.
        return when (type) {
            "block" -> windowMinutes(ctx, blockNight(from, to), from, to)
            // total / app / category — all from one day query
            else -> {
                val (s, e) = dayBounds(today)
                val fg = foregroundMillis(ctx, s, e)
                val ms = when (type) {
                    "total" -> fg.values.sum()
                    "category" -> fg.filterKeys { categoryOf(ctx, it) == cat }.values.sum()
                    else -> fg.filterKeys { it in pkgs || labelMatches(label(ctx, it), names) }.values.sum()
                }
                (ms / 60_000).toInt()
            }
        }
    }
}
