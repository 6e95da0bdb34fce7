/*
 * Runs a foreground service whose single background thread keeps polling a print-job server and
 * sends fetched jobs to a network printer, reporting progress through one ongoing notification.
 * Each loop pass re-reads settings from shared preferences, sends a heartbeat, then lets
 * PrintJobProcessor claim, print and acknowledge jobs through the shared ledger. The running flag
 * and oneShotUntilMillis are volatile because the main thread writes them while the worker thread
 * reads them. A start intent carrying EXTRA_ONE_SHOT_PRINT opens a ten-minute window in which
 * polling runs even when it is switched off, and it interrupts the worker's sleep so that poll
 * starts at once.
 */
package com.ralretix.ownerapp.printer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import kotlin.concurrent.thread

class PrinterPollingService : Service() {
    private lateinit var ledger: PrintJobLedger
    private val backoff = BackoffPolicy()
    /**
     * Kept so onStartCommand and onDestroy can interrupt the worker's sleep.
     */
    private var worker: Thread? = null

    @Volatile
    private var running: Boolean = false

    /**
     * Epoch-millis end of the one-shot window; 0 means no window is open.
     */
    @Volatile
    private var oneShotUntilMillis: Long = 0L

    override fun onCreate() {
        super.onCreate()
        ledger = SharedPreferencesPrintJobLedger(this)
        ensureChannel()
        // The channel must exist before this call because the notification is built on CHANNEL_ID.
        startForeground(NOTIFICATION_ID, buildNotification("전화 주문표 출력 대기 중"))
        startWorkerIfNeeded()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.getBooleanExtra(EXTRA_ONE_SHOT_PRINT, false) == true) {
            // maxOf keeps a repeated request from shortening an open window: a request at time T
            // and another at T+2 min leave the window ending at T+12 min.
            oneShotUntilMillis = maxOf(oneShotUntilMillis, System.currentTimeMillis() + ONE_SHOT_WINDOW_MILLIS)
            updateNotification("테스트 주문표 출력 대기 중")
            // Interrupting wakes the worker from Thread.sleep, so the one-shot poll does not wait
            // out a delay of up to 15 s.
            worker?.interrupt()
        }
        startWorkerIfNeeded()
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then starts a new worker.
        return START_STICKY
    }

    override fun onDestroy() {
        // running is cleared before the interrupt so the loop ends when its sleep returns instead
        // of polling again.
        running = false
        worker?.interrupt()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startWorkerIfNeeded() {
        // This guard allows only one worker per service instance; the flag stays set until
        // onDestroy.
        if (running) return
        running = true
        worker = thread(name = "ralretix-print-poller") {
            // Counts consecutive failed passes and returns to 0 after any pass that does not
            // throw.
            var failures = 0
            while (running) {
                val delayMillis = try {
                    val config = currentConfig()
                    val nextDelay = if (config == null) {
                        updateNotification("설정 대기: 서버/토큰/프린터 IP 필요")
                        IDLE_POLL_MILLIS
                    } else {
                        val oneShotActive = oneShotUntilMillis > System.currentTimeMillis()
                        if (!config.pollingEnabled && !oneShotActive) {
                            updateNotification("polling 꺼짐: 수동 테스트만 사용 중")
                            IDLE_POLL_MILLIS
                        } else {
                            // When the one-shot window opens a poll while polling is off, the
                            // limit is 1, so one test job is printed and the window then closes.
                            val printed = pollOnce(
                                config = config,
                                limit = if (oneShotActive && !config.pollingEnabled) 1 else 10,
                            )
                            if (oneShotActive && !config.pollingEnabled && printed > 0) {
                                oneShotUntilMillis = 0L
                            }
                            // An enabled service polls every 5 s; an open one-shot window also
                            // retries every 5 s until a job prints or the window expires.
                            if (config.pollingEnabled) POLL_MILLIS else ONE_SHOT_POLL_MILLIS
                        }
                    }
                    failures = 0
                    nextDelay
                } catch (error: Throwable) {
                    // attempt is the count before this failure, so the first failure asks
                    // BackoffPolicy for attempt 0, the second for 1, and so on.
                    val attempt = failures
                    failures += 1
                    updateNotification("출력 poll 실패: ${error.message ?: error.javaClass.simpleName}")
                    backoff.delayMillisForConnectFailure(attempt)
                }
                // An interrupt only cuts the sleep short; the loop then checks running and config
                // again.
                try {
                    Thread.sleep(delayMillis)
                } catch (e: InterruptedException) {
                    // Interrupted to wake up early, e.g. when a one-shot print is requested.
                }
            }
        }
    }

    /**
     * New clients are built on every pass, so edited settings take effect on the next poll. If the
     * heartbeat throws, no jobs are processed on that pass and the loop backs off.
     */
    private fun pollOnce(config: AgentConfig, limit: Int = 10): Int {
        val api = PrinterJobApiClient(config.serverUrl, config.token)
        api.heartbeat(
            deviceName = "owner-app-android",
            appVersion = "1.3.15-ralretix",
            printerHost = config.printerHost,
            printerPort = config.printerPort,
            businessId = config.businessId,
        )
        val printer = TcpPrinterClient(config.printerHost, config.printerPort)
        return PrintJobProcessor(
            ledger = ledger,
            api = api,
            payloadFor = PrinterPayloads::koreanBill,
            writeToPrinter = printer::write,
            updateStatus = ::updateNotification,
        ).processOnce(limit = limit)
    }

    /**
     * Returns null when the server URL, token or printer host is blank. A blank businessId becomes
     * null and is still valid, and a missing port falls back to TcpPrinterClient.DEFAULT_PORT.
     */
    private fun currentConfig(): AgentConfig? {
        val prefs = getSharedPreferences("printer", MODE_PRIVATE)
        val serverUrl = prefs.getString("serverUrl", "https://app.example").orEmpty().trim()
        val token = prefs.getString("token", "").orEmpty().trim()
        val businessId = prefs.getString("businessId", "").orEmpty().trim().takeIf { it.isNotBlank() }
        val printerHost = prefs.getString("host", "").orEmpty().trim()
        val printerPort = prefs.getInt("port", TcpPrinterClient.DEFAULT_PORT)
        val pollingEnabled = prefs.getBoolean("pollingEnabled", false)
        if (serverUrl.isBlank() || token.isBlank() || printerHost.isBlank()) return null
        return AgentConfig(serverUrl, token, businessId, printerHost, printerPort, pollingEnabled)
    }

    private fun updateNotification(text: String) {
        val manager = getSystemService(NotificationManager::class.java)
        // Reposting with the same NOTIFICATION_ID replaces the foreground notification, and the
        // text is cut to 90 characters.
        manager.notify(NOTIFICATION_ID, buildNotification(text.take(90)))
    }

    private fun ensureChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Ralretix 출력 서비스",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "전화 주문표 자동 출력을 위해 계속 실행됩니다."
            setShowBadge(false)
        }
        // Creating a channel whose ID already exists does not add a second channel, so this is
        // harmless on every onCreate.
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification {
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentTitle("Ralretix 출력 서비스 실행 중")
            .setContentText(text)
            .setOngoing(true)
        return builder.build()
    }

    /**
     * A snapshot of the settings, read again on each loop pass.
     */
    private data class AgentConfig(
        val serverUrl: String,
        val token: String,
        val businessId: String?,
        val printerHost: String,
        val printerPort: Int,
        val pollingEnabled: Boolean,
    )

    companion object {
        const val EXTRA_ONE_SHOT_PRINT = "com.ralretix.ownerapp.EXTRA_ONE_SHOT_PRINT"
        const val NOTIFICATION_ID = 9100
        const val CHANNEL_ID = "ralretix_printer"
        private const val POLL_MILLIS = 5_000L
        private const val IDLE_POLL_MILLIS = 15_000L
        private const val ONE_SHOT_POLL_MILLIS = 5_000L
        private const val ONE_SHOT_WINDOW_MILLIS = 10 * 60_000L
    }
}
