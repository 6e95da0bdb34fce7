/*
 * Maps a connect-failure count to a retry delay from a fixed schedule. Negative counts clamp to
 * index 0 and counts past the end reuse the last entry, so 2 gives 60 s and 9 gives 300 s.
 */
package com.ralretix.ownerapp.printer

class BackoffPolicy(
    private val connectFailureScheduleMillis: List<Long> = listOf(
        5_000L,
        15_000L,
        60_000L,
        300_000L,
    ),
) {
    fun delayMillisForConnectFailure(failureCount: Int): Long {
        val normalizedFailureCount = failureCount.coerceAtLeast(0)
        return if (normalizedFailureCount in connectFailureScheduleMillis.indices) {
            connectFailureScheduleMillis[normalizedFailureCount]
        } else {
            connectFailureScheduleMillis.last()
        }
    }
}
