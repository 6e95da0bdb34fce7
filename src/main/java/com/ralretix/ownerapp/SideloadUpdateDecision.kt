package com.ralretix.ownerapp

/**
 * 사이드로드 APK 업데이트 판정 결과.
 */
data class SideloadUpdateDecision(
    val show: Boolean, // 업데이트 안내를 표시할지
    val mandatory: Boolean, // 강제 업데이트인지
)
