package app.torvovex

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reads step counts from Health Connect and from the phone's own step
 * counter. Health Connect steps are only counted for origins that are
 * trusted (see [TRUSTED] and [PHONE_TRACKING]); the daily figure is the
 * larger of the Health Connect total and the phone's own count.
 */
object StepsReader {
    private const val PROVIDER = "com.google.android.apps.healthdata"
    /** Origin prefix of the system's own step tracking in Health
     *  Connect; always trusted. */
    private const val PHONE_TRACKING = "com.android.healthconnect.phone"
    val READ: String = HealthPermission.getReadPermission(StepsRecord::class)
    const val BACKGROUND = HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND

    /** Package → display name of the step sources whose data is counted. */
    private val TRUSTED = mapOf(
        "android" to "This phone",
        PROVIDER to "This phone",
        "com.google.android.healthconnect.controller" to "This phone",
        "com.android.healthconnect.controller" to "This phone",
        "com.sec.android.app.shealth" to "Samsung Health",
        "com.google.android.apps.fitness" to "Google Fit",
        "com.fitbit.FitbitMobile" to "Fitbit",
        "com.garmin.android.apps.connectmobile" to "Garmin Connect",
        "com.huawei.health" to "Huawei Health",
        "com.mi.health" to "Mi Fitness",
        "com.xiaomi.wearable" to "Mi Fitness",
        "com.xiaomi.hm.health" to "Zepp Life",
        "com.huami.watch.hmwatchmanager" to "Zepp (Amazfit)",
        "com.withings.wiscale2" to "Withings",
        "com.ouraring.oura" to "Oura",
        "fi.polar.polarflow" to "Polar Flow",
        "com.stt.android.suunto" to "Suunto",
        "com.coros.coros" to "COROS",
        "com.whoop.android" to "WHOOP",
        "com.fossil.wearables.fossil" to "Fossil",
        "com.heytap.health" to "OHealth (OnePlus/OPPO)",
        "com.oplus.health" to "OHealth (OnePlus/OPPO)",
        "com.realme.link" to "realme Link",
        "com.noisefit" to "NoiseFit",
        "com.boat.crest" to "boAt Crest",
    )

    /** "ok" (Health Connect present + current), "update" (needs a
     *  Play update first), "install" (not installed), or "unsupported"
     *  (Android older than 9). */
    fun status(ctx: Context): String = when (HealthConnectClient.getSdkStatus(ctx, PROVIDER)) {
        HealthConnectClient.SDK_AVAILABLE -> "ok"
        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "update"
        // Health Connect only exists on Android 9+.
        else -> if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) "unsupported" else "install"
    }

    private fun client(ctx: Context) = HealthConnectClient.getOrCreate(ctx)

    /** Granted Health Connect permissions, bounded by a timeout; empty
     *  on timeout or error. */
    private fun granted(ctx: Context): Set<String> {
        if (status(ctx) != "ok") return emptySet()
        return try {
            runBlocking {
                // Waits at most 4 seconds; a timeout gives null, which becomes an empty set.
                withTimeoutOrNull(4_000) { client(ctx).permissionController.getGrantedPermissions() }
            } ?: emptySet()
        } catch (_: Exception) { emptySet() }
    }
    fun hasAccess(ctx: Context) = granted(ctx).contains(READ)
    /** A reading source is available: the phone sensor, or Health
     *  Connect read access. */
    fun anyAccess(ctx: Context) = OwnSteps.permitted(ctx) || hasAccess(ctx)

    /** "ok" if steps can be counted at all — via Health Connect or the
     *  phone's own step sensor — otherwise "unsupported". */
    fun trackingStatus(ctx: Context): String =
        if (status(ctx) == "ok" || OwnSteps.hasSensor(ctx)) "ok" else "unsupported"

    fun canReadInBackground(ctx: Context): Boolean = try {
        // Background reading needs both permissions granted as well as device support.
        backgroundSupported(ctx) && granted(ctx).containsAll(setOf(READ, BACKGROUND))
    } catch (_: Exception) { false }

    /** Whether Health Connect reports background reading as available
     *  on this device. */
    fun backgroundSupported(ctx: Context): Boolean = try {
        status(ctx) == "ok" && client(ctx).features.getFeatureStatus(
            HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    } catch (_: Exception) { false }

    /** The set to request from the grant dialog: background access only
     *  where the device supports it. */
    fun permissionsToRequest(ctx: Context): Set<String> =
        if (backgroundSupported(ctx)) setOf(READ, BACKGROUND) else setOf(READ)

    /** Origins whose steps are counted: the allowlisted packages plus
     *  the system's own step tracking. */
    private fun isTrusted(pkg: String) =
        pkg in TRUSTED || pkg.startsWith(PHONE_TRACKING)

    /** Display name for an origin: the phone-tracking label, the
     *  allowlist name, the installed app's label, or the package name. */
    private fun appName(ctx: Context, pkg: String): String {
        // The phone-tracking prefix is checked before the allowlist so its origins get their own
        // label.
        if (pkg.startsWith(PHONE_TRACKING)) return "This phone (Android step tracking)"
        // Non-allowlisted origins use the installed app's label, or the raw package name if that
        // lookup fails.
        return TRUSTED[pkg] ?: try {
            val info = ctx.packageManager.getApplicationInfo(pkg, 0)
            ctx.packageManager.getApplicationLabel(info).toString()
        } catch (_: Exception) { pkg }
    }

    data class Source(val pkg: String, val name: String, val steps: Long, val watch: Boolean, val counted: Boolean)
    data class Day(val steps: Long, val sources: List<Source>)

    /** Health Connect's answer for one day: trusted steps and the
     *  per-origin breakdown, biggest first. Null when Health Connect is
     *  unavailable, not granted, times out or fails. */
    fun healthConnectDay(ctx: Context, date: LocalDate): Day? {
        return try {
            // This returns from the function itself, skipping the timeout block.
            if (status(ctx) != "ok" || !hasAccess(ctx)) return null
            runBlocking {
                // If this times out the block yields null, so the whole day reads as unavailable.
                withTimeoutOrNull(6_000) {
                    val zone = ZoneId.systemDefault()
                    // Day bounds use the device's current zone, so a daylight-saving day covers 23
                    // or 25 hours.
                    val start = date.atStartOfDay(zone).toInstant()
                    val end = date.plusDays(1).atStartOfDay(zone).toInstant()
                    val filter = TimeRangeFilter.between(start, end)
                    val c = client(ctx)
                    val records = mutableListOf<StepsRecord>()
                    var page: String? = null
                    // Pages are read until no page token comes back; stopping early would drop
                    // origins found only on later pages.
                    do {
                        val resp = c.readRecords(ReadRecordsRequest(StepsRecord::class, filter, pageToken = page))
                        records.addAll(resp.records)
                        page = resp.pageToken
                    } while (page != null)

                    // Manual entries don't decide which origins are counted.
                    val autoRecords = records.filter { it.metadata.recordingMethod != Metadata.RECORDING_METHOD_MANUAL_ENTRY }

                    // An origin counts only if it has at least one non-manual record in the day
                    // and is trusted, so an origin that only has manual entries adds nothing.
                    val auto = autoRecords.map { it.metadata.dataOrigin.packageName }
                        .toSet().filter { isTrusted(it) }.toSet()
                    // The aggregate is skipped when no origin qualifies, since Health Connect
                    // treats an empty origin filter as every origin.
                    val healthConnect = if (auto.isEmpty()) 0L else c.aggregate(
                        AggregateRequest(
                            setOf(StepsRecord.COUNT_TOTAL), filter,
                            auto.map { DataOrigin(it) }.toSet(),
                        )
                    ).get(StepsRecord.COUNT_TOTAL) ?: 0L
                    // Manual entries from the counted origins are taken
                    // back out of the aggregate total.
                    val credit = records
                        .filter {
                            // Only origins in `auto` are subtracted, because other origins' manual
                            // steps never reached the aggregate and would push the total too low.
                            it.metadata.recordingMethod == Metadata.RECORDING_METHOD_MANUAL_ENTRY &&
                                auto.contains(it.metadata.dataOrigin.packageName)
                        }
                        .sumOf { it.count }

                    // Per-source figures are raw record sums of non-manual records, so they need
                    // not add up to the day's total. Untrusted origins are listed with `counted =
                    // false`.
                    val sources = autoRecords.groupBy { it.metadata.dataOrigin.packageName }
                        .map { (pkg, recs) ->
                            Source(
                                pkg, appName(ctx, pkg), recs.sumOf { it.count },
                                watch = recs.any { it.metadata.device?.type == Device.TYPE_WATCH },
                                counted = auto.contains(pkg),
                            )
                        }
                        .sortedByDescending { it.steps }
                    // Manual entries from counted origins are inside the aggregate, so they are
                    // taken back out; the result is clamped at zero. For example, 8,000 aggregated
                    // with 500 entered by hand gives 7,500.
                    Day(maxOf(0L, healthConnect - credit), sources)
                }
            }
        } catch (_: Exception) {
            // Any failure is reported like "unavailable", so `day` can still fall back to the
            // phone's counter.
            null
        }
    }

    /** Steps for one day: the larger of Health Connect's count and the
     *  phone's own counter; `sources` lists both. */
    fun day(ctx: Context, date: LocalDate): Day? {
        val hc = healthConnectDay(ctx, date)
        val own = if (OwnSteps.permitted(ctx)) OwnSteps.daySteps(ctx, date) else null
        // Null only when neither source answered. A zero from either source is still a result.
        if (hc == null && own == null) return null
        // The phone counter's row is always marked counted, because it always takes part in the
        // max.
        val ownRows = if (own != null) listOf(Source(ctx.packageName, "Phone step counter (Torvovex)", own, false, true)) else emptyList()
        // The larger count is taken, not the sum, because both readers can see the same walk. With
        // Health Connect at 6,000 and the phone at 6,400, the day is 6,400.
        val steps = maxOf(
            hc?.steps ?: 0L,
            own ?: 0L,
        )
        return Day(steps, (hc?.sources ?: emptyList()) + ownRows)
    }
    fun daySteps(ctx: Context, date: LocalDate): Long? = day(ctx, date)?.steps

    /** Steps in [from, to): the larger of the phone's own counter and
     *  Health Connect's total from trusted origins, less their manual entries. */
    fun stepsBetween(ctx: Context, from: Long, to: Long): Long {
        // An empty or reversed range counts no steps.
        if (to <= from) return 0
        val own = if (OwnSteps.permitted(ctx)) OwnSteps.stepsBetween(ctx, from, to) else 0L
        val hc = try {
            // Without Health Connect access only the phone's count is returned.
            if (status(ctx) != "ok" || !hasAccess(ctx)) return own
            runBlocking {
                withTimeoutOrNull(5_000) {
                    // `from` and `to` are epoch milliseconds.
                    val filter = TimeRangeFilter.between(Instant.ofEpochMilli(from), Instant.ofEpochMilli(to))
                    val c = client(ctx)
                    val recs = mutableListOf<StepsRecord>()
                    var page: String? = null
                    do {
                        val resp = c.readRecords(ReadRecordsRequest(StepsRecord::class, filter, pageToken = page))
                        recs.addAll(resp.records)
                        page = resp.pageToken
                    } while (page != null)
                    // Origins are taken from non-manual records only.
                    val origins = recs.filter { it.metadata.recordingMethod != Metadata.RECORDING_METHOD_MANUAL_ENTRY }
                        .map { it.metadata.dataOrigin.packageName }.toSet()
                        .filter { isTrusted(it) }
                    // Same guard as the daily read: with no trusted non-manual origin the Health
                    // Connect share is zero rather than an unfiltered aggregate.
                    if (origins.isEmpty()) return@withTimeoutOrNull 0L
                    // As in the daily read, manual entries from the counted origins are taken back
                    // out of the aggregate total, clamped at zero.
                    val credit = recs
                        .filter { it.metadata.recordingMethod == Metadata.RECORDING_METHOD_MANUAL_ENTRY && origins.contains(it.metadata.dataOrigin.packageName) }
                        .sumOf { it.count }
                    maxOf(0L, (c.aggregate(
                        AggregateRequest(
                            setOf(StepsRecord.COUNT_TOTAL), filter,
                            origins.map { DataOrigin(it) }.toSet(),
                        )
                    ).get(StepsRecord.COUNT_TOTAL) ?: 0L) - credit)
                }
            } ?: 0L
        } catch (_: Exception) { 0L }
        return maxOf(own, hc)
    }

    /** Health Connect read access is granted, but steps can't be read
     *  in the background. */
    fun healthConnectForegroundOnly(ctx: Context): Boolean = hasAccess(ctx) && !canReadInBackground(ctx)

    /** Open Health Connect settings, or its Play Store page. */
    fun openHealthConnect(ctx: Context) {
        val intent = if (status(ctx) == "ok") {
            Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
        } else {
            Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$PROVIDER&url=healthconnect%3A%2F%2Fonboarding"))
        }
        // NEW_TASK is needed because `ctx` may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If no app handles the first intent, the Play Store web page is opened instead.
        try { ctx.startActivity(intent) } catch (_: Exception) {
            ctx.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$PROVIDER"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
