/*
 * Builds raw ESC/POS byte payloads by placing content between the encoder's initialize and
 * feed-and-cut sequences. That content is either fixed ASCII test text or an order ticket drawn to
 * a bitmap and rasterized.
 */
package com.ralretix.ownerapp.printer

object PrinterPayloads {
    fun asciiTest(): ByteArray {
        val text = "RALRETIX PRINT TEST\nIP printer port 9100 OK\n\n"
        return EscPosImageEncoder.initialize() +
            text.toByteArray(Charsets.US_ASCII) +
            EscPosImageEncoder.feedAndCut()
    }

    fun koreanBill(ticket: OrderTicket): ByteArray {
        val bitmap = BitmapTicketRenderer.render(ticket)
        return EscPosImageEncoder.initialize() +
            BitmapTicketRenderer.toEscPosRaster(bitmap) +
            EscPosImageEncoder.feedAndCut()
    }
}
