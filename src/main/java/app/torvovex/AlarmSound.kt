package app.torvovex

import android.content.Context
import android.media.MediaPlayer
import android.media.RingtoneManager

/** Plays the device's default alarm sound in a loop while a wake alarm rings. */
object AlarmSound {
    /** The kind ringing now, "" when silent. */
    @Volatile var kind = ""
    internal var player: MediaPlayer? = null
        private set

    fun start(ctx: Context, kind: String) {
        player?.release()
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // A device without a playable alarm sound still shows the check-in.
        player = try {
            MediaPlayer().apply {
                setAudioAttributes(WakeAlarm.ALARM_AUDIO)
                setDataSource(ctx, uri)
                isLooping = true
                prepare()
                start()
            }
        } catch (e: Exception) { null }
        this.kind = kind
    }

    fun stop(ctx: Context) {
        player?.run { stop(); release() }
        player = null
        kind = ""
        WakeAlarm.clear(ctx)
    }

    fun setLow(low: Boolean) {
        val volume = if (low) 0.2f else 1f
        player?.setVolume(volume, volume)
    }
}
