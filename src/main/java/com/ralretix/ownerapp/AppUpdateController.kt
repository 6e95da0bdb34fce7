/*
 * Keeps the app on its newest build by one of two paths, chosen once when the controller is built
 * from who installed the app. Play installs ask the Play Core update manager for update info and
 * launch an immediate update flow. Other installs fetch version numbers from the server on a
 * background thread and show a dialog. The host activity must call onCreate once, call onResume on
 * every resume, and forward results to onActivityResult so that REQUEST_CODE results stop here.
 * Two volatile flags, shared by the UI and worker threads, stop side-load checks and dialogs from
 * stacking up.
 */
package com.ralretix.ownerapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * 강제(immediate) 인앱 업데이트 + 사이드로드 서버 폴백.
 *
 * - Play 설치본: immediate 업데이트 플로우(Play UI 가 화면 전체 차단).
 *   onResume 의 DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS 재개로 중단 복구.
 * - 사이드로드/로컬 설치본: Play API 가 동작하지 않으므로 공개 엔드포인트로
 *   버전을 확인해 새 버전이 있으면 다이얼로그를 띄우고, minVersionCode 미만이면
 *   취소할 수 없게 한다.
 */
class AppUpdateController(private val activity: Activity) {

    /**
     * Fixed for the controller's lifetime; it decides whether a manager exists and which check
     * onCreate and onResume run.
     */
    private val fromPlay: Boolean = isInstalledFromPlay()

    // Play 설치본에서만 생성 — 사이드로드에서는 불필요.
    private val manager: AppUpdateManager? = if (fromPlay) {
        AppUpdateManagerFactory.create(activity)
    } else {
        null
    }

    /**
     * Set before the worker thread starts and cleared in its finally block, so a call made while a
     * request is pending returns at once.
     */
    @Volatile
    private var sideloadCheckInFlight = false

    /**
     * Set on the worker thread just before the dialog is posted and cleared only by the dialog's
     * dismiss listener, so no recheck runs while a prompt is showing.
     */
    @Volatile
    private var sideloadPromptVisible = false

    /** 최초 1회 체크. */
    fun onCreate() {
        if (fromPlay) checkPlayUpdate() else checkSideloadUpdate()
    }

    /** 중단된 업데이트 재개(Play) / 최신본 재체크(사이드로드). */
    fun onResume() {
        if (!fromPlay) {
            checkSideloadUpdate()
            return
        }
        val mgr = manager ?: return
        // Only resumes a flow that was already started; a newly available update is started only
        // by checkPlayUpdate at onCreate.
        mgr.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() ==
                UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
            ) {
                startImmediate(mgr, info)
            }
        }
    }

    /**
     * startUpdateFlowForResult 결과 수신.
     * @return 본 컨트롤러가 처리한 요청이면 true (웹뷰 등 다른 소비자 차단용)
     */
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean {
        // Returning false lets the caller pass other request codes to their own handlers.
        if (requestCode != REQUEST_CODE) return false
        if (resultCode != Activity.RESULT_OK) {
            // user canceled/flow failed → 다음 onResume 의 availability 재확인이
            // IN_PROGRESS 면 자동 재개.
            Log.w(TAG, "in-app update flow result=$resultCode (resume 에서 재시도)")
        }
        // True even when the flow failed, so a canceled update result is never passed to another
        // consumer.
        return true
    }

    private fun checkPlayUpdate() {
        val mgr = manager ?: return
        mgr.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                startImmediate(mgr, info)
            }
        }
        // 정책/네트워크 실패는 fail-open (이 세션에서는 강제 안 함, 다음 실행 때 재시도)
    }

    private fun startImmediate(mgr: AppUpdateManager, info: AppUpdateInfo) {
        try {
            mgr.startUpdateFlowForResult(
                info,
                activity,
                AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE),
                REQUEST_CODE,
            )
        } catch (e: Exception) {
            // UI 진입 실패 — fail-open, 다음 onResume 재시도 기회 있음
            Log.w(TAG, "startUpdateFlowForResult 실패", e)
        }
    }

    private fun checkSideloadUpdate() {
        if (sideloadCheckInFlight || sideloadPromptVisible) return
        sideloadCheckInFlight = true
        Thread {
            try {
                val conn = URL(
                    "${BuildConfig.APP_ORIGIN}/api/v1/public/owner-app-version",
                ).openConnection() as HttpURLConnection
                // The five-second connect and read limits cap how long the worker thread, and with
                // it the in-flight flag, stays held.
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                // HttpURLConnection throws when inputStream is read for an error status, so a
                // failed response lands in the catch and shows no prompt.
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                // A response with no data object ends the thread early; finally still clears the
                // in-flight flag.
                val data = JSONObject(body).optJSONObject("data") ?: return@Thread
                // Missing fields default to 0, so a latestVersionCode of 0 is never above the
                // current code and no prompt is shown.
                val decision = decideSideloadUpdate(
                    currentVersionCode = BuildConfig.VERSION_CODE,
                    latestVersionCode = data.optInt("latestVersionCode", 0),
                    minVersionCode = data.optInt("minVersionCode", 0),
                )
                val downloadUrl = data.optString("downloadUrl", "")
                // The dialog needs both a newer version and a non-blank link; the flag is set
                // here, before the UI thread builds the dialog.
                if (decision.show && downloadUrl.isNotBlank() && !sideloadPromptVisible) {
                    sideloadPromptVisible = true
                    // The dialog is built on the UI thread because this code runs on the worker
                    // thread.
                    activity.runOnUiThread {
                        promptSideloadUpdate(downloadUrl, decision.mandatory)
                    }
                }
            } catch (e: Exception) {
                // fail-open — 오프라인/파싱 실패는 조용히 통과
                Log.w(TAG, "사이드로드 버전 확인 실패", e)
            } finally {
                sideloadCheckInFlight = false
            }
        }.start()
    }

    private fun promptSideloadUpdate(downloadUrl: String, mandatory: Boolean) {
        val builder = AlertDialog.Builder(activity)
            .setTitle("새 버전이 있어요")
            .setMessage(
                if (mandatory) "계속 사용하려면 최신 버전으로 업데이트해 주세요."
                else "최신 버전으로 업데이트해 주세요.",
            )
            .setPositiveButton("업데이트 받기") { _, _ ->
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)),
                )
            }
            .setCancelable(!mandatory)
        // A mandatory prompt gets no dismiss button and cannot be canceled with back, so only the
        // download action is left.
        if (!mandatory) {
            builder.setNegativeButton("나중에", null)
        }
        // Tapping the download button also dismisses the dialog, which clears the flag, so the
        // next onResume check can show the prompt again.
        builder.show().setOnDismissListener { sideloadPromptVisible = false }
    }

    private fun isInstalledFromPlay(): Boolean = try {
        val pm = activity.packageManager
        // Android R and later report the installer through getInstallSourceInfo; older versions
        // use the deprecated lookup.
        val installerPkg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pm.getInstallSourceInfo(activity.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(activity.packageName)
        }
        // Only the Play Store installer counts; a null installer, as with a file or adb install,
        // takes the side-load path.
        installerPkg == "com.android.vending"
    } catch (e: Exception) {
        // Any lookup failure is treated as a side-load install.
        false
    }

    /**
     * decideSideloadUpdate is pure: current 10, latest 12, min 11 gives show=true and
     * mandatory=true; min 9 makes the prompt optional; latest 10 shows nothing.
     */
    companion object {
        private const val TAG = "AppUpdate"
        /**
         * Public so the host activity can use it; onActivityResult claims every result that
         * carries this code.
         */
        const val REQUEST_CODE = 9105

        /** 사이드로드 분기 순수 판정. minVer > currentVer 면 하드 업데이트. */
        fun decideSideloadUpdate(
            currentVersionCode: Int,
            latestVersionCode: Int,
            minVersionCode: Int,
        ): SideloadUpdateDecision = SideloadUpdateDecision(
            show = latestVersionCode > currentVersionCode,
            mandatory = currentVersionCode < minVersionCode,
        )
    }
}
