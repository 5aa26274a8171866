/*
 * Turns a string into a printable wake-up card: a QR code drawn on a white bitmap with a two-line
 * caption underneath. Each of dataUrl, print and share calls card afresh. dataUrl returns the card
 * as a base64 PNG data URL, print sends it to the system print flow, and share writes it to the
 * cache and offers it through a chooser.
 */
package app.torvovex

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Base64

import androidx.core.content.FileProvider
import androidx.print.PrintHelper

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.io.ByteArrayOutputStream
import java.io.File

object WakeQr {

  /** The QR on a white card with a label, ready to print or share. */
  fun card(value: String): Bitmap {
    val size = 900
    // Asking for 900 by 900 lets each matrix cell map to one bitmap pixel in the loop below;
    // margin 2 is a quiet zone two modules wide.
    val matrix = QRCodeWriter().encode(
        value, BarcodeFormat.QR_CODE, size, size,
        mapOf(EncodeHintType.MARGIN to 2, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M))
    val labelHeight = 170
    // The bitmap is 900 wide and 1070 tall: the top square holds the code and the bottom 170
    // pixels hold the caption.
    val bmp = Bitmap.createBitmap(size, size + labelHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    canvas.drawColor(Color.WHITE)
    val dark = Paint().apply { color = Color.BLACK }
    // Checks all 810,000 cells and paints each set cell black over the white fill.
    for (x in 0 until size) for (y in 0 until size) {
      if (matrix[x, y]) canvas.drawPoint(x.toFloat(), y.toFloat(), dark)
    }
    val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.BLACK; textSize = 48f; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER
    }
    val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.DKGRAY; textSize = 34f; textAlign = Paint.Align.CENTER
    }
    // With CENTER alignment, both lines centre on x 450, with baselines 60 and 120 pixels below
    // the code.
    canvas.drawText("Torvovex wake-up code", size / 2f, size + 60f, title)
    canvas.drawText("Stick me somewhere away from your bed", size / 2f, size + 120f, sub)
    return bmp
  }

  fun dataUrl(value: String): String {
    val out = ByteArrayOutputStream()
    card(value).compress(Bitmap.CompressFormat.PNG, 100, out)
    // NO_WRAP keeps the base64 text free of line breaks, so the data URL stays one string.
    return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
  }

  fun print(activity: Activity, value: String) {
    PrintHelper(activity).apply { scaleMode = PrintHelper.SCALE_MODE_FIT }
        .printBitmap("Torvovex wake-up code", card(value))
  }

  /** Hand off as a PNG so the system share sheet can Save image or reach a printer. */
  fun share(activity: Activity, value: String) {
    val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
    val file = File(dir, "torvovex-wake-code.png")
    // The file name is fixed, so each share overwrites the last card, and use closes the stream
    // before the file is handed on.
    file.outputStream().use { card(value).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val uri = FileProvider.getUriForFile(activity, activity.packageName + ".updates", file)
    activity.startActivity(Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        "Save or print your wake-up code"))
  }

}
