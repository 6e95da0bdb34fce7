/*
 * Draws an order ticket's text, as produced by TicketTextRenderer, as black monospace lines on a
 * white bitmap 576 pixels wide. It then turns a bitmap into a monochrome ESC/POS raster by
 * thresholding each pixel's luminance and passing the resulting flags to EscPosImageEncoder.
 * toEscPosRaster takes any bitmap, including render's output.
 */
package com.ralretix.ownerapp.printer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

object BitmapTicketRenderer {
    const val WIDTH_PX = 576
    private const val PADDING = 24f
    private const val LINE_HEIGHT = 34f

    fun render(ticket: OrderTicket): Bitmap {
        val text = TicketTextRenderer().render(ticket)
        val lines = text.lines()
        // Height is two paddings plus one line slot per text line, never below 240; for example, 5
        // lines give 48 + 170 = 218, which is raised to 240.
        val height = (PADDING * 2 + lines.size * LINE_HEIGHT).toInt().coerceAtLeast(240)
        val bitmap = Bitmap.createBitmap(WIDTH_PX, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 28f
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
        }
        // 첫 줄 기준선
        var y = 52f
        for (line in lines) {
            canvas.drawText(line, PADDING, y, paint)
            y += LINE_HEIGHT
        }
        return bitmap
    }

    fun toEscPosRaster(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        val blackPixels = BooleanArray(width * height)
        val row = IntArray(width)
        for (y in 0 until height) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1)
            for (x in 0 until width) {
                val color = row[x]
                // Pixels are stored row-major at index y * width + x, the layout
                // encodeMonochromeRaster checks and reads.
                blackPixels[(y * width) + x] = isBlackPixel(
                    Color.red(color),
                    Color.green(color),
                    Color.blue(color),
                )
            }
        }
        return EscPosImageEncoder.encodeMonochromeRaster(width, height, blackPixels)
    }

    internal fun isBlackPixel(red: Int, green: Int, blue: Int, threshold: Int = 180): Boolean {
        // Weighted luminance whose integer weights sum to 1000: pure white gives 255 and stays
        // white, while mid grey at 128 falls below the default 180 and prints black.
        val luminance = ((red * 299) + (green * 587) + (blue * 114)) / 1000
        return luminance < threshold
    }
}
