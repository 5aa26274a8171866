package app.torvovex

import android.content.Context
import android.os.SystemClock
import android.provider.Settings

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

// A hard-to-fake time source. A stamp captures the phone's clock, the server's
// clock (when reachable) AND the phone's monotonic clock (which only moves while
// the phone is actually on). Later, resolve uses the monotonic delta against a
// fresh server time to work out when the stamp was really taken, no matter what
// the phone's clock is set to now. Only a reboot resets the monotonic clock;
// the boot count is recorded so that case returns -1 instead of guessing.
object WakeClock {

  const val URL_FOR_TIME =
      "https://torvovex-backend.example/storage/v1/object/public/app/version.json"

  /** Server time taken from the Date header of a HEAD request,
   *  adjusted for network travel time. Null if offline or on failure. */
  fun serverNow(): Long? {
    return try {
      // The nanoTime query value makes every URL unique, so no cache can answer with a stale Date.
      val conn = URL("$URL_FOR_TIME?t=${System.nanoTime()}")
          .openConnection() as HttpURLConnection
      conn.requestMethod = "HEAD"
      conn.connectTimeout = 5000
      conn.readTimeout = 5000
      conn.useCaches = false
      val t0 = SystemClock.elapsedRealtime()
      conn.connect()
      // This is 0 when the response has no Date header. The header has one-second resolution.
      val server = conn.date
      // Timed on the monotonic clock, so changing the phone's clock can't distort it. For example,
      // Date 08:00:00.000 with rtt 300 gives 08:00:00.150.
      val rtt = SystemClock.elapsedRealtime() - t0
      conn.disconnect()
      if (server > 0) server + rtt / 2 else null // mid-point of the round trip
    } catch (e: Exception) { null }
  }

  /** Android's boot counter; bumps on every full reboot. -1 if unreadable. */
  private fun boot(ctx: Context): Int =
      Settings.Global.getInt(ctx.contentResolver, Settings.Global.BOOT_COUNT, -1)

  /** JSON stamp of the device clock, monotonic clock, boot count and,
   *  if reachable, the server clock. */
  @Throws(JSONException::class)
  fun stamp(ctx: Context): String {
    val o = JSONObject()
        .put("device", System.currentTimeMillis())
        .put("elapsed", SystemClock.elapsedRealtime())
        .put("boot", boot(ctx))
    // When offline, the "server" key is left out.
    serverNow()?.let { o.put("server", it) }
    return o.toString()
  }

  /** Estimate the TRUE real-world time of a stamp.
   *  @param elapsedAtCheckIn the phone's monotonic clock at check-in.
   *  @param bootAtCheckIn the boot count it had then.
   *  @return true wall-clock ms of the check-in, or -1 if we can't tell
   *    (rebooted since, or offline). Immune to rolling the device clock back. */
  fun resolve(ctx: Context, elapsedAtCheckIn: Long, bootAtCheckIn: Int): Long {
    if (bootAtCheckIn != boot(ctx)) return -1   // phone rebooted since; can't resolve
    val now = serverNow() ?: return -1           // need one trusted clock
    // For example, server now 12:00:00 with elapsed 1,600,000 against 1,000,000 at check-in means
    // 600,000 ms ago, so 11:50:00.
    val sinceCheckIn = SystemClock.elapsedRealtime() - elapsedAtCheckIn
    return now - sinceCheckIn                    // true wall time of the scan
  }
}
