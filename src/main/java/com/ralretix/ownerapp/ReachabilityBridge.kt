/*
 * Gives a WebView's JavaScript a status read and a set of calls that open system settings screens.
 * The status covers battery-optimization exemption, background restriction, notification
 * permission, full-screen-intent permission and the last ring time. Every exposed method first
 * asks the injected isAppOrigin lambda and returns the blocked_origin JSON when it answers false.
 * Each open method builds an ordered list of candidate intents, from the most specific screen down
 * to the generic settings screen, and hands them to startFirstWorking, which launches them on the
 * UI thread. All results go back to JavaScript as JSON strings.
 */
package com.ralretix.ownerapp

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.webkit.JavascriptInterface
import com.ralretix.ownerapp.sip.OwnerCallService
import org.json.JSONObject

/**
 * 도달성(배터리 최적화 / 백그라운드 제한 / 알림 / 전체화면 인텐트) 점검 + 설정 화면 진입을 WebView 에 제공하는 JS↔네이티브 브릿지.
 *
 * 앱 출처에서 온 호출에만 응답하고, 그 외에는 blocked_origin 을 돌려준다.
 */
class ReachabilityBridge(
    private val activity: Activity,
    private val isAppOrigin: () -> Boolean,
) {
    /** 권한·제한 상태와 마지막 벨 울림 시각을 JSON 으로 반환한다. */
    @JavascriptInterface
    fun readStatus(): String {
        if (!isAppOrigin()) return blocked()
        val pkg = activity.packageName
        val powerManager = activity.getSystemService(PowerManager::class.java)
        val activityManager = activity.getSystemService(ActivityManager::class.java)
        val notificationManager = activity.getSystemService(NotificationManager::class.java)
        // A missing PowerManager or ActivityManager reads as false here, whereas a missing
        // NotificationManager on the next line falls back to true.
        val ignoringBatteryOptimizations = powerManager?.isIgnoringBatteryOptimizations(pkg) == true
        val backgroundRestricted = activityManager?.isBackgroundRestricted == true
        val notificationsEnabled = notificationManager?.areNotificationsEnabled() ?: true
        val canUseFullScreenIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            notificationManager?.canUseFullScreenIntent() == true
        } else {
            true // Android 13 이하에서는 별도 전체화면 인텐트 권한이 없다.
        }
        val manufacturer = Build.MANUFACTURER ?: ""
        // Reads the time stored under OwnerCallService's key in its prefs file, and 0 means no
        // value has been stored yet.
        val lastRingAt = activity.getSharedPreferences(OwnerCallService.PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(OwnerCallService.KEY_LAST_RING_AT, 0L)
        return JSONObject()
            .put("nativeAvailable", true)
            .put("manufacturer", manufacturer)
            .put("isSamsung", manufacturer.equals("samsung", ignoreCase = true))
            .put("appHost", APP_HOST)
            .put("env", if (isProdHost()) "prod" else "")
            .put("ignoringBatteryOptimizations", ignoringBatteryOptimizations)
            .put("backgroundRestricted", backgroundRestricted)
            .put("notificationsEnabled", notificationsEnabled)
            .put("canUseFullScreenIntent", canUseFullScreenIntent)
            .put("lastRingAt", lastRingAt).toString()
    }

    /** 배터리 최적화 예외 요청 화면. 이미 예외이거나 확인할 수 없으면 앱 상세 설정, 실패 시 설정 화면. */
    @JavascriptInterface
    fun openBatteryOptimization(): String {
        if (!isAppOrigin()) return blocked()
        val pkg = activity.packageName
        val pm = activity.getSystemService(PowerManager::class.java)
        // Only a definite false opens the exemption request; when the app is already exempt (true)
        // or the manager is null, the comparison fails and the app details screen is used instead.
        val direct = if (pm?.isIgnoringBatteryOptimizations(pkg) == false) {
            Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$pkg"),
            )
        } else {
            appDetailsIntent()
        }
        return startFirstWorking(direct, settingsIntent())
    }

    /** 앱 알림 설정 화면. */
    @JavascriptInterface
    fun openAppNotificationSettings(): String {
        if (!isAppOrigin()) return blocked()
        return startFirstWorking(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName),
            appDetailsIntent(),
            settingsIntent(),
        )
    }

    /** Android 14+ 전체화면 인텐트 관리. 구형/미지원은 앱 상세 설정. */
    @JavascriptInterface
    fun openFullScreenIntentSettings(): String {
        if (!isAppOrigin()) return blocked()
        // Order matters: on Android 14 and above the full-screen intent screen is tried first, on
        // older versions the list starts at app details, and the general settings screen is always
        // last.
        val intents = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                add(
                    Intent(
                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:${activity.packageName}"),
                    ),
                )
            }
            add(appDetailsIntent())
            add(settingsIntent())
        }.toTypedArray()
        return startFirstWorking(*intents)
    }

    /** 앱 상세 설정 화면. */
    @JavascriptInterface
    fun openAppDetailsSettings(): String {
        if (!isAppOrigin()) return blocked()
        return startFirstWorking(appDetailsIntent(), settingsIntent())
    }

    /**
     * Shared failure payload for calls rejected by isAppOrigin, with success set to false.
     */
    private fun blocked(): String =
        JSONObject().put("success", false).put("message", "blocked_origin").toString()

    /**
     * 지정한 설정 의도를 순서대로 시도해 처음 성공한 하나만 띄운다.
     */
    private fun startFirstWorking(vararg intents: Intent): String {
        // startActivity runs on the UI thread. A candidate that throws, such as an intent no
        // activity handles, is skipped, and return@runOnUiThread stops at the first one that
        // starts. The JSON returned below is the same whichever candidate, if any, started.
        activity.runOnUiThread {
            for (intent in intents) {
                try {
                    activity.startActivity(intent)
                    return@runOnUiThread
                } catch (e: Exception) {
                    // 다음 후보로.
                }
            }
        }
        return JSONObject().put("success", true).put("message", "opened").toString()
    }

    private fun appDetailsIntent(): Intent =
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${activity.packageName}"),
        )

    private fun settingsIntent(): Intent = Intent(Settings.ACTION_SETTINGS)

    private fun isProdHost(): Boolean =
        APP_HOST == "owner-service.example" ||
            APP_HOST == BuildConfig.APP_HOST

    private companion object {
        /**
         * Read from the build configuration and reported to JavaScript as appHost.
         */
        private const val APP_HOST = BuildConfig.APP_HOST
    }
}
