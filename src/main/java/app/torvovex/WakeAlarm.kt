package app.torvovex

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import org.json.JSONArray
import org.json.JSONObject

object WakeAlarm {
  const val CHANNEL = "wake-alarm"
  private const val PREFS = "torvovex-alarms"
  val ALARM_AUDIO: AudioAttributes =
      AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build()

  // Stores the alarm list (JSON array of {at, name, kind}) and arms the next one.
  fun setAll(ctx: Context, json: String) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("list", json).apply()
    scheduleNext(ctx)
  }

  /**
   * Below API 31, exact alarms need no user grant.
   */
  fun canSchedule(ctx: Context): Boolean =
      Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
          ctx.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

  /**
   * Below API 34, full-screen intents need no user grant.
   */
  fun canFullScreen(ctx: Context): Boolean =
      Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
          ctx.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()

  // Arm one exact alarm-clock for the earliest upcoming time.
  fun scheduleNext(ctx: Context) {
    val am = ctx.getSystemService(AlarmManager::class.java)
    // Extras don't count when PendingIntents are matched, so this blank-extras copy, with the same
    // receiver and request code 7, cancels whichever alarm is currently armed.
    am.cancel(firePending(ctx, "", ""))
    // A stored list that fails to parse counts as empty, so no alarm gets armed.
    val list = try { JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("list", "[]")) }
    catch (e: Exception) { JSONArray() }
    val now = System.currentTimeMillis()
    var next: JSONObject? = null
    for (i in 0 until list.length()) {
      val alarm = list.getJSONObject(i)
      // Only alarms more than a second ahead count, and entries without "at" read as 0 and are
      // skipped. On a tie the earlier entry wins.
      if (alarm.optLong("at") > now + 1000 && (next == null || alarm.optLong("at") < next.optLong("at"))) next = alarm
    }
    // The old alarm is already cancelled, so with nothing upcoming no alarm stays armed.
    val n = next ?: return
    // Without exact-alarm permission this also leaves nothing armed.
    if (!canSchedule(ctx)) return
    val show = PendingIntent.getActivity(
        ctx, 1, Intent(ctx, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE)
    am.setAlarmClock(
        AlarmManager.AlarmClockInfo(n.optLong("at"), show),
        firePending(ctx, n.optString("name", "Early mornings"), n.optString("kind", "wake")))
  }

  /**
   * All alarms share this one PendingIntent. FLAG_UPDATE_CURRENT swaps in the new name and kind,
   * so only one alarm is ever armed.
   */
  private fun firePending(ctx: Context, name: String, kind: String): PendingIntent =
      PendingIntent.getBroadcast(
          ctx, 7,
          Intent(ctx, AlarmReceiver::class.java).putExtra("name", name).putExtra("kind", kind),
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

  fun createChannel(ctx: Context) {
    val nm = ctx.getSystemService(NotificationManager::class.java)
    val ch = NotificationChannel(CHANNEL, "Wake-up alarm", NotificationManager.IMPORTANCE_HIGH)
    ch.description = "Your room alarm, and early-morning challenge days"
    // Sound is played by AlarmSound; the channel itself stays silent.
    ch.setSound(null, null)
    ch.setBypassDnd(true)   // alarms shouldn't be eaten by Do Not Disturb
    nm.createNotificationChannel(ch)
  }

  // Shows the full-screen "I'm awake" check-in. kind "room" gets the room
  // wording; any other kind asks for the wake-up item.
  fun ring(ctx: Context, name: String, kind: String) {
    // The alarm sound is played by our own AlarmSound player, not the
    // notification channel.
    AlarmSound.start(ctx, kind)
    val open = Intent(ctx, AlarmActivity::class.java)
        .putExtra("name", name).putExtra("kind", kind).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
    // Request code 2 keeps this apart from the alarm-clock icon (1) and the fire broadcast (7).
    val full = PendingIntent.getActivity(
        ctx, 2, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val (title, text) = texts(name, kind)
    val n = NotificationCompat.Builder(ctx, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_torvovex)
        .setContentTitle(title)
        .setContentText(text)
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setFullScreenIntent(full, true)
        .setContentIntent(full)
        .setOngoing(true)
        .build()
    // A missing notification permission is swallowed, and the activity launch below still runs.
    try { NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, n) } catch (e: SecurityException) {}
    // Bring the full-screen check-in up right away.
    try { ctx.startActivity(open) } catch (e: Exception) {}
  }

  /** The check-in's title and text, shared by the notice and AlarmActivity. */
  fun texts(name: String, kind: String): Pair<String, String> {
    val title = if (kind == "room") "Good morning" else "Time to get up"
    val text = if (kind == "room")
        "Feed your pet and make 5 hoop shots to turn off the alarm."
      else
        "$name: scan your wake-up item to check in."
    return title to text
  }

  fun clear(ctx: Context) {
    NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID)
  }

  /**
   * ring posts this id and clear cancels it, so both must use the same value.
   */
  const val NOTIFICATION_ID = 7007
}
