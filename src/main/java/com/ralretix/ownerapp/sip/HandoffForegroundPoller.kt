/*
 * Runs one background thread that keeps asking the server for a pending handoff while the WebView
 * holds a session cookie, and passes the result to IncomingCallManager. start and stop toggle the
 * volatile running flag, and a generation counter lets an older thread end itself after a fast
 * restart. The pause between rounds depends on how each round ended.
 */
package com.ralretix.ownerapp.sip

import android.content.Context
import android.util.Log
import com.ralretix.ownerapp.BuildConfig
import kotlin.concurrent.thread

/**
 * 백그라운드 스레드에서 서버의 pending handoff를 주기적으로 폴링한다.
 * 세션 쿠키가 없으면 유휴 간격으로 기다린다.
 */
class HandoffForegroundPoller(
    private val context: Context,
) {
    private var worker: Thread? = null
    @Volatile
    private var running = false
    @Volatile
    private var generation = 0

    fun start() {
        if (running) return
        running = true
        // A worker from before a stop() that is still sleeping or mid-request sees a newer
        // generation and ends, so a quick stop() and start() never leaves two pollers.
        val myGeneration = ++generation
        worker = thread(name = "ralretix-handoff-poller") {
            val client = HandoffApiClient(BuildConfig.APP_ORIGIN)
            // Reset whenever the cookie is missing or the server answers 401, so
            // TokenRefreshWorker.runNow runs once for each span of logged-in polling.
            var refreshedFcmTokenForThisSession = false
            while (running && generation == myGeneration) {
                // The thread sleeps 15 s when not logged in or on a 401, 3 s after a successful
                // fetch and 10 s after any other failure.
                var nextSleepMillis = IDLE_POLL_MILLIS
                try {
                    if (!client.hasSessionCookie()) {
                        refreshedFcmTokenForThisSession = false
                    } else {
                        if (!refreshedFcmTokenForThisSession) {
                            refreshedFcmTokenForThisSession = true
                            TokenRefreshWorker.runNow(context)
                        }
                        val handoff = client.fetchPendingHandoff()
                        if (handoff != null) {
                            IncomingCallManager.onIncomingRinging(context, handoff)
                        } else {
                            // 서버에 pending handoff가 없음을 알린다.
                            IncomingCallManager.onNoRingingFromPolling()
                        }
                        nextSleepMillis = POLL_MILLIS
                    }
                } catch (error: Throwable) {
                    if (error is HandoffUnauthenticatedException) {
                        refreshedFcmTokenForThisSession = false
                    } else {
                        Log.w(TAG, "handoff poll failed: ${error.message}")
                        nextSleepMillis = ERROR_POLL_MILLIS
                    }
                }
                // stop() interrupts this sleep; the loop condition then ends the thread.
                try {
                    Thread.sleep(nextSleepMillis)
                } catch (_: InterruptedException) {
                    // ignore interruption while stopping
                }
            }
        }
    }

    fun stop() {
        running = false
        // The thread is not joined, so it may still finish a request in flight after stop returns.
        worker?.interrupt()
        worker = null
    }

    companion object {
        private const val TAG = "ralretix-sip"
        private const val IDLE_POLL_MILLIS = 15_000L
        private const val POLL_MILLIS = 3_000L
        private const val ERROR_POLL_MILLIS = 10_000L
    }
}
