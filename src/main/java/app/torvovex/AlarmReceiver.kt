package app.torvovex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The armed wake alarm fires here: ring it, then arm the next one of the stored list. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        WakeAlarm.ring(ctx, intent.getStringExtra("name") ?: "", intent.getStringExtra("kind") ?: "wake")
        WakeAlarm.scheduleNext(ctx)
    }
}
