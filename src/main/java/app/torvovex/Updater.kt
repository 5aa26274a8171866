package app.torvovex

import android.content.Context
import java.io.File
import java.net.URL
import java.util.zip.ZipInputStream
import org.json.JSONObject

/** Self-update from the backend's version file: a newer apk to offer, newer screens to adopt. */
object Updater {

    /** The version file's "apk" object when it is newer than this build, else null. */
    @Volatile var apk: JSONObject? = null

    fun screensDir(ctx: Context) = File(ctx.filesDir, "screens")

    /** The adopted screens' version, or the bundled one when none were adopted. */
    fun screensVersion(ctx: Context): Int =
        ctx.getSharedPreferences(LimitWorker.PREFS, Context.MODE_PRIVATE).getInt("screens_version", BuildConfig.SCREENS_VERSION)

    /** Reads the version file; adopts newer screens. Offline or on a bad file nothing changes. */
    fun check(ctx: Context) {
        val v = try { JSONObject(URL(WakeClock.URL_FOR_TIME).readText()) } catch (e: Exception) { return }
        apk = v.optJSONObject("apk")?.takeIf { it.optInt("version") > BuildConfig.VERSION_CODE }
        val screens = v.optJSONObject("screens") ?: return
        val version = screens.optInt("version")
        if (version <= screensVersion(ctx)) return
        val zip = File(ctx.cacheDir, "screens.zip")
        if (!download(screens.optString("url"), zip)) return
        // Unpacked beside the adopted screens first, so a broken zip leaves those in place.
        val next = File(ctx.filesDir, "screens-next").apply { deleteRecursively() }
        try {
            ZipInputStream(zip.inputStream()).use { z ->
                generateSequence { z.nextEntry }.filter { !it.isDirectory }.forEach {
                    val f = File(next, it.name).apply { parentFile?.mkdirs() }
                    f.outputStream().use { out -> z.copyTo(out) }
                }
            }
        } catch (e: Exception) { return }
        screensDir(ctx).deleteRecursively()
        if (!next.renameTo(screensDir(ctx))) return
        ctx.getSharedPreferences(LimitWorker.PREFS, Context.MODE_PRIVATE).edit().putInt("screens_version", version).apply()
    }

    fun download(url: String, to: File): Boolean = try {
        URL(url).openStream().use { input -> to.outputStream().use { input.copyTo(it) } }
        true
    } catch (e: Exception) { false }
}
