/*
 * Sets up a WebView to run the handoff page: cookies, JavaScript and storage settings, a native
 * bridge object, and a client that keeps navigation on the app's host. Requests to app-host paths
 * are served from bundled assets when WebAssetResolver allows it. Eligible requests fall back to
 * the page index, and the rest go to the network. If the renderer crashes, the holder drops its
 * warm view.
 */
package com.ralretix.ownerapp.sip

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ralretix.ownerapp.BuildConfig
import com.ralretix.ownerapp.DeviceBridge
import com.ralretix.ownerapp.WebAssetResolver
import java.io.FileNotFoundException

/** Configures the full-screen handoff WebView. */
object HandoffWebViewConfig {
    private const val TAG = "ralretix-sip"

    fun handoffUrl(): String = "${BuildConfig.APP_ORIGIN}/user/handoff?shell=android"

    fun configure(webView: WebView, context: Context) {
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, which is why the view is passed in.
        cookies.setAcceptThirdPartyCookies(webView, true)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            userAgentString = "$userAgentString RalretixAndroid/1.3.15-ralretix"
            builtInZoomControls = false
            displayZoomControls = false
            loadWithOverviewMode = false
            useWideViewPort = true
        }

        // The page reaches DeviceBridge through the global name RalretixDevice.
        webView.addJavascriptInterface(
            DeviceBridge(context) { true },
            "RalretixDevice",
        )

        webView.webViewClient = object : WebViewClient() {
            // Returning true cancels loads to any host that is not the app's, so the WebView stays
            // on app pages.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return !WebAssetResolver.isAppHost(request.url.host)
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                val url = request.url
                // Non-HTTPS requests, foreign-host requests and paths the resolver does not bundle
                // all return null, which lets the WebView fetch them from the network.
                if (url.scheme != "https" || !WebAssetResolver.isAppHost(url.host)) {
                    return null
                }
                if (!WebAssetResolver.shouldServeBundledAsset(url.encodedPath)) {
                    return null
                }
                return responseFor(view.context.assets, request)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Writes cookies set by the page to persistent storage.
                CookieManager.getInstance().flush()
            }

            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail?,
            ): Boolean {
                Log.e(
                    TAG,
                    "handoff WebView 렌더러 사망 didCrash=${detail?.didCrash()}",
                )
                HandoffWebViewHolder.discard(view)
                // Returning true tells the system the renderer crash was handled, so the app
                // process is not killed. The holder destroys the dead view.
                return true
            }
        }
    }

    @SuppressLint("NewApi")
    internal fun responseFor(assets: AssetManager, request: WebResourceRequest): WebResourceResponse? {
        openAsset(assets, WebAssetResolver.assetPathFor(request.url.encodedPath))?.let { return it }

        // Looks up the Accept header regardless of how its key is cased.
        val accept = request.requestHeaders.entries
            .firstOrNull { it.key.equals("Accept", ignoreCase = true) }
            ?.value
        // When no asset matches the path, eligible requests get user/index.html; the rest return
        // null and go to the network.
        return if (
            WebAssetResolver.shouldFallbackToIndex(
                method = request.method,
                encodedPath = request.url.encodedPath,
                acceptHeader = accept,
            )
        ) {
            openAsset(assets, "user/index.html")
        } else {
            null
        }
    }

    @SuppressLint("NewApi")
    private fun openAsset(assets: AssetManager, assetPath: String): WebResourceResponse? {
        // A missing asset yields null instead of an error. The response headers turn off caching
        // and allow cross-origin reads only from the app origin.
        return try {
            val stream = assets.open(assetPath)
            WebResourceResponse(
                WebAssetResolver.mimeTypeFor(assetPath),
                WebAssetResolver.charsetFor(assetPath),
                200,
                "OK",
                mapOf(
                    "Cache-Control" to "no-cache",
                    "Access-Control-Allow-Origin" to BuildConfig.APP_ORIGIN,
                ),
                stream,
            )
        } catch (_: FileNotFoundException) {
            null
        }
    }
}
