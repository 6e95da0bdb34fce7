/*
 * Turns an OrderTicket into plain text lines that fit a fixed 528px width. Each character's width
 * is estimated: 16.8px for codes up to 0xFF and 28px for all others. The ticket shows a header,
 * then the items or the summary, an optional note and warning, and a callback reminder.
 */
package com.ralretix.ownerapp.printer

class TicketTextRenderer {
    fun render(ticket: OrderTicket): String {
        val lines = mutableListOf<String>()
        // A blank title falls back to a fixed default.
        lines += center(ticket.title.ifBlank { "주문" })
        lines += separator()
        lines += fit("매장: ${ticket.businessName}")
        lines += fit("시간: ${ticket.calledAtText}")
        lines += fit("전화: ${ticket.callerNumber}")
        lines += separator()
        // The summary appears only when there are no items.
        if (ticket.items.isNotEmpty()) {
            lines += fit("주문내역")
            ticket.items.forEachIndexed { index, item ->
                lines += wrap("${index + 1}. ${item.name} x${item.quantity}")
                if (item.note.isNotBlank()) {
                    lines += wrap("   요청: ${item.note}")
                }
            }
        } else if (ticket.summary.isNotBlank()) {
            lines += fit("통화요약")
            lines += wrap(ticket.summary)
        }
        if (ticket.requestNote.isNotBlank()) {
            lines += separator()
            lines += wrap("요청: ${ticket.requestNote}")
        }
        if (ticket.warning.isNotBlank()) {
            lines += separator()
            lines += wrap(ticket.warning)
        }
        lines += separator()
        if (ticket.callbackNeeded) {
            lines += center("전화번호 크게 확인")
        }
        // Every line is wrapped again, so no output line exceeds the width.
        return lines.flatMap(::wrap).joinToString("\n")
    }

    private fun center(text: String): String {
        val width = estimatedWidthPx(text)
        // A title that is too wide is cut by fit and gets no padding.
        if (width >= MAX_LINE_PX) return fit(text)
        val remainingPixels = MAX_LINE_PX - width
        // For four wide characters (112px), 416px remain; 208 / 16.8 gives 12 leading spaces.
        val padding = ((remainingPixels / 2f) / ASCII_ADVANCE_PX).toInt()
        return " ".repeat(padding) + text
    }

    /**
     * 31 dashes measure 520.8px, just inside the limit.
     */
    private fun separator(): String = "-".repeat(31)

    /**
     * Keeps only the first wrapped line and drops the rest.
     */
    private fun fit(text: String): String = wrap(text).first()

    private fun wrap(text: String): List<String> {
        val lines = mutableListOf<String>()
        val current = StringBuilder()
        var currentWidth = 0f
        text.forEach { char ->
            val charWidth = charWidthPx(char)
            // The 32nd ASCII character (537.6px) or the 19th wide one (532px) starts a new line.
            // The isNotEmpty check lets a lone character stand even if it is wider than the limit.
            if (currentWidth + charWidth > MAX_LINE_PX && current.isNotEmpty()) {
                lines += current.toString()
                current.clear()
                currentWidth = 0f
            }
            current.append(char)
            currentWidth += charWidth
        }
        // Empty input still gives one empty line, so first() in fit never fails.
        if (current.isNotEmpty() || lines.isEmpty()) {
            lines += current.toString()
        }
        return lines
    }

    companion object {
        const val MAX_LINE_PX = 528f
        const val ASCII_ADVANCE_PX = 16.8f
        const val WIDE_ADVANCE_PX = 28f

        internal fun estimatedWidthPx(text: String): Float {
            var width = 0f
            text.forEach { width += charWidthPx(it) }
            return width
        }

        internal fun charWidthPx(char: Char): Float = if (char.code <= 0xFF) ASCII_ADVANCE_PX else WIDE_ADVANCE_PX
    }
}
