package com.ralretix.ownerapp

import android.content.Context
import java.util.UUID

/**
 * 기기 식별자 — SharedPreferences 에 저장되는 무작위 UUID.
 * 앱 삭제 시 함께 소실되어 재설치 후엔 새 식별자가 발급된다.
 */
object DeviceIdentity {
    private const val PREFS_NAME = "device_identity"
    private const val KEY_DEVICE_ID = "deviceId"

    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Once an ID is stored it is always returned, so it stays stable across launches until app
        // data is cleared.
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }

        val generated = UUID.randomUUID().toString()
        // apply() writes to disk asynchronously; later reads in this process already see the new
        // ID.
        prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
        return generated
    }
}
