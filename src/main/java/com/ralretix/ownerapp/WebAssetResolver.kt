package com.ralretix.ownerapp

/**
 * WebView 요청 URL 을 번들 자산으로 처리할지, 어떤 자산 경로·MIME·charset 으로 서빙할지
 * 결정하는 순수 Kotlin 라우팅 규칙.
 */
object WebAssetResolver {
    private const val APP_HOST = BuildConfig.APP_HOST

    /** 앱 호스트인지 대소문자 구분 없이 판정한다. */
    fun isAppHost(host: String?): Boolean = host.equals(APP_HOST, ignoreCase = true)

    fun isKakaoAuthHost(host: String?): Boolean {
        val normalized = host?.lowercase() ?: return false
        return normalized == "kakao.com" || normalized.endsWith(".kakao.com")
    }

    fun isTossPaymentsHost(host: String?): Boolean {
        val normalized = host?.lowercase().orEmpty()
        return normalized == "tosspayments.com" || normalized.endsWith(".tosspayments.com")
    }

    /** "/user" 로 시작하는 경로만 번들 자산으로 서빙한다. 단 "/user/apk/" 아래는 제외. */
    fun shouldServeBundledAsset(encodedPath: String?): Boolean {
        val path = encodedPath.orEmpty()
        if (path.startsWith("/user/apk/")) return false
        return path.startsWith("/user")
    }

    /**
     * 쿼리를 떼어 낸 경로를 번들 자산 경로로 해석한다.
     *  - 빈 경로, `user`, `user/` → `user/index.html`
     *  - 그 외는 경로 그대로
     */
    fun assetPathFor(encodedPath: String?): String {
        val path = encodedPath.orEmpty().substringBefore('?').trimStart('/')
        return when {
            path == "" || path == "user" || path == "user/" -> "user/index.html"
            path.startsWith("user/") -> path
            else -> path
        }
    }

    /**
     * SPA index 폴백 대상인지 판단한다.
     * GET 이고 경로가 /user 로 시작하며, 마지막 세그먼트에 "." 가 없거나 Accept 에 text/html 이 있으면 폴백한다.
     */
    fun shouldFallbackToIndex(method: String?, encodedPath: String?, acceptHeader: String?): Boolean {
        if (!method.equals("GET", ignoreCase = true)) return false
        val path = encodedPath.orEmpty()
        if (!path.startsWith("/user")) return false
        if (path.substringAfterLast('/').contains(".") &&
            !acceptHeader.orEmpty().contains("text/html")
        ) {
            return false
        }
        return true
    }

    /**
     * 마지막 "." 뒤 확장자로 MIME 을 고른다. 모르거나 없는 확장자는 application/octet-stream.
     */
    fun mimeTypeFor(assetPath: String): String {
        val ext = assetPath.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "html" -> "text/html"
            "js" -> "application/javascript"
            "css" -> "text/css"
            "json" -> "application/json"
            "svg" -> "image/svg+xml"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "ico" -> "image/x-icon"
            "woff" -> "font/woff"
            "woff2" -> "font/woff2"
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "webp" -> "image/webp"
            else -> "application/octet-stream"
        }
    }

    /** 텍스트 자산에는 charset 을 붙이고, 바이너리 자산은 null(= charset 생략)을 돌려준다. */
    fun charsetFor(assetPath: String): String? {
        val ext = assetPath.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "html", "js", "css", "json", "svg" -> "utf-8"
            else -> null
        }
    }
}
