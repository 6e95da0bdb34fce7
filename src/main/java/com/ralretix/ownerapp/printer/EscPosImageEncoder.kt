/*
 * Builds raw ESC/POS byte sequences: an initialize command, a raster image from a boolean pixel
 * grid, paper feed and cut. encodeMonochromeRaster packs the pixels into rows of bits and emits
 * them in bands of at most bandRows rows. Each band gets its own raster header, so a tall image
 * becomes several consecutive raster commands. The other helpers return short fixed sequences that
 * callers concatenate, as feedAndCut does.
 */
package com.ralretix.ownerapp.printer

import java.io.ByteArrayOutputStream

object EscPosImageEncoder {
    private const val DEFAULT_BAND_ROWS = 256

    fun initialize(): ByteArray = byteArrayOf(0x1B, 0x40)

    fun encodeMonochromeRaster(
        width: Int,
        height: Int,
        blackPixels: BooleanArray,
        bandRows: Int = DEFAULT_BAND_ROWS,
    ): ByteArray {
        require(width > 0) { "width must be positive" }
        require(height > 0) { "height must be positive" }
        require(blackPixels.size == width * height) { "blackPixels size must equal width * height" }
        require(bandRows > 0) { "bandRows must be positive" }

        // Each row is padded to whole bytes, so a 576-pixel row takes 72 bytes and a 10-pixel row
        // takes 2. The leftmost pixel of each byte sits in its high bit.
        val bytesPerRow = (width + 7) / 8
        val rows = ByteArray(bytesPerRow * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (blackPixels[(y * width) + x]) {
                    val index = (y * bytesPerRow) + (x / 8)
                    rows[index] = (rows[index].toInt() or (1 shl (7 - (x % 8)))).toByte()
                }
            }
        }

        val out = ByteArrayOutputStream()
        var y = 0
        while (y < height) {
            // Width in bytes and the band's row count go into the header low byte first. With 600
            // rows and the default 256, bands of 256, 256 and 88 rows are written.
            val chunkRows = minOf(bandRows, height - y)
            out.write(
                byteArrayOf(
                    0x1D, 0x76, 0x30, 0x00,
                    (bytesPerRow and 0xFF).toByte(), (bytesPerRow shr 8).toByte(),
                    (chunkRows and 0xFF).toByte(), (chunkRows shr 8).toByte(),
                ),
            )
            out.write(rows, y * bytesPerRow, chunkRows * bytesPerRow)
            y += chunkRows
        }
        return out.toByteArray()
    }

    fun feed(lines: Int): ByteArray {
        // The count is written as one byte, hence the 0..255 range.
        require(lines in 0..255) { "feed lines must be between 0 and 255" }
        return byteArrayOf(0x1B, 0x64, lines.toByte())
    }

    fun cut(mode: CutMode): ByteArray = when (mode) {
        CutMode.PARTIAL -> byteArrayOf(0x1D, 0x56, 0x01)
        CutMode.FULL -> byteArrayOf(0x1D, 0x56, 0x00)
        CutMode.NONE -> byteArrayOf()
    }

    fun feedAndCut(feedLinesBeforeCut: Int = 4, cutMode: CutMode = CutMode.PARTIAL): ByteArray {
        return feed(feedLinesBeforeCut) + cut(cutMode)
    }
}
