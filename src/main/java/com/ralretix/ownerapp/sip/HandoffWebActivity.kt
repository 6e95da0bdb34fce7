/*
 * Shows the ring and in-call screen over the lock screen and hosts the handoff WebView. Creation
 * first checks invite access and a live call session. It then borrows the pre-warmed WebView from
 * HandoffWebViewHolder or builds one, registers as IncomingCallManager's UI listener and lets
 * HandoffWebHost push state into the page. Microphone permission is asked for while the call is
 * ringing, and on destroy the view is handed back to the holder.
 */
package com.ralretix.ownerapp.sip

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast
import com.ralretix.ownerapp.InviteAccessStore
import com.ralretix.ownerapp.MainActivity

/** Full-screen incoming / in-call UI hosted in the handoff WebView. */
class HandoffWebActivity : Activity() {

    private var webView: WebView? = null
    /**
     * IncomingCallManager runs this listener when state changes. It closes the task once the
     * session is gone and otherwise re-sends the state to the page.
     */
    private val refreshUi = Runnable {
        runOnUiThread {
            if (IncomingCallManager.sessionSnapshot() == null) {
                finishAndRemoveTask()
            } else {
                HandoffWebHost.pushState()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without granted invite access, the main screen opens instead and no call UI is built.
        if (!InviteAccessStore.isGranted(this)) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        // With no session there is nothing to show, so the task is closed.
        if (IncomingCallManager.sessionSnapshot() == null) {
            finishAndRemoveTask()
            return
        }
        setShowWhenLocked(true)
        setTurnScreenOn(true)

        val view = attachWebView()
        IncomingCallManager.uiListener = refreshUi
        HandoffWebHost.attach(view)
        maybeRequestMicPermission()
    }

    private fun attachWebView(): WebView {
        // The holder's warm view is reused when present. Otherwise a new one is configured and
        // starts loading the handoff URL.
        val view = HandoffWebViewHolder.acquire() ?: run {
            WebView(this).also { fresh ->
                HandoffWebViewConfig.configure(fresh, applicationContext)
                fresh.loadUrl(HandoffWebViewConfig.handoffUrl())
            }
        }
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        view.setBackgroundColor(Color.rgb(24, 26, 31))
        setContentView(view)
        webView = view
        return view
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that onRequestPermissionsResult reads its mic extra rather than
        // the one from creation.
        setIntent(intent)
        if (intent.getBooleanExtra("com.ralretix.ownerapp.sip.EXTRA_REQUEST_MIC", false)) {
            maybeRequestMicPermission()
        }
    }

    override fun onStart() {
        super.onStart()
        CallUiVisibility.onScreenStarted(this)
    }

    override fun onStop() {
        CallUiVisibility.onScreenStopped(this)
        super.onStop()
    }

    override fun onBackPressed() {
        // Back is ignored on the call screen.
    }

    private fun maybeRequestMicPermission() {
        // Asks only while the call is ringing or awaiting connection and the permission is not yet
        // held.
        val session = IncomingCallManager.sessionSnapshot() ?: return
        if (session.phase != IncomingCallManager.Phase.RINGING &&
            session.phase != IncomingCallManager.Phase.AWAIT_CONNECTION
        ) {
            return
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MIC_PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != MIC_PERMISSION_REQUEST) return
        val granted = grantResults.isNotEmpty() &&
            grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!granted) {
            Toast.makeText(
                this,
                "전화를 받으려면 마이크 권한이 필요해요.",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        // A grant answers the call only when the current intent carries the mic extra; otherwise
        // granting just returns.
        if (intent.getBooleanExtra("com.ralretix.ownerapp.sip.EXTRA_REQUEST_MIC", false)) {
            IncomingCallManager.answerFromUser()
        }
    }

    override fun onDestroy() {
        // Clears the listener only if it is still this instance's, so a newer screen that has
        // replaced it keeps receiving updates.
        if (IncomingCallManager.uiListener === refreshUi) {
            IncomingCallManager.uiListener = null
        }
        // Detaches the view from the host and its parent before release, which destroys it unless
        // it is the holder's warm view.
        webView?.let { view ->
            HandoffWebHost.detach(view)
            (view.parent as? ViewGroup)?.removeView(view)
            HandoffWebViewHolder.release(view)
        }
        webView = null
        super.onDestroy()
    }

    companion object {
        private const val MIC_PERMISSION_REQUEST = 9311
    }
}
