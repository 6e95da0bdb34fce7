/*
 * Sends the device's FCM token to the backend in three ways: a periodic job, runNow for an
 * immediate try, and onNewToken through register. The job and runNow both end in refresh, which
 * fetches the current token only when a session cookie exists and then calls register. register
 * catches its own failures, so nothing it throws reaches the calling thread.
 */
package com.ralretix.ownerapp.sip

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.ralretix.ownerapp.BuildConfig
import com.ralretix.ownerapp.DeviceIdentity
import kotlin.concurrent.thread

/** Registers this device's FCM token with the backend, periodically and on demand. */
class TokenRefreshWorker : JobService() {
    /**
     * The work runs on its own thread because Tasks.await blocks. Returning true tells
     * JobScheduler the job keeps running until jobFinished is called.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        thread(name = "ralretix-token-refresh") {
            refresh(applicationContext)
            // false asks for no retry, even after a failed refresh, since refresh only logs
            // errors.
            jobFinished(params, false)
        }
        return true
    }

    /**
     * true asks JobScheduler to reschedule the job if it is stopped early.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        private const val TAG = "ralretix-sip"
        private const val JOB_ID = 9120
        /**
         * 12 × 60 × 60,000 ms = 43,200,000 ms, which is twelve hours.
         */
        private const val PERIOD_MILLIS = 12 * 60 * 60_000L

        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, TokenRefreshWorker::class.java))
                .setPeriodic(PERIOD_MILLIS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
            // Scheduling again with the same JOB_ID replaces the existing job instead of adding a
            // second one.
            scheduler.schedule(job)
        }

        fun runNow(context: Context) {
            // The thread keeps the application context rather than the caller's context.
            val appContext = context.applicationContext
            thread(name = "ralretix-token-refresh") { refresh(appContext) }
        }

        /** Without a session cookie nothing is sent; the poller runs this again after login. */
        private fun refresh(context: Context) {
            if (!HandoffApiClient(BuildConfig.APP_ORIGIN).hasSessionCookie()) return
            try {
                // Tasks.await blocks this background thread until Firebase returns the token or
                // throws.
                register(context, Tasks.await(FirebaseMessaging.getInstance().token))
            } catch (error: Exception) {
                Log.w(TAG, "fcm token refresh failed", error)
            }
        }

        fun register(context: Context, token: String) {
            runCatching {
                HandoffApiClient(BuildConfig.APP_ORIGIN)
                    .registerDevice(token, DeviceIdentity.get(context), Build.MODEL)
            }.onFailure { Log.w(TAG, "device registration failed", it) }
        }
    }
}
