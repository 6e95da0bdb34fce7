package com.ralretix.ownerapp

import android.content.Context

/**
 * 초대 접근 권한 보관 (기기 로컬, SharedPreferences).
 * 한 번 부여되면 유지된다.
 */
object InviteAccessStore {
    private const val PREFS_NAME = "owner_app_access"
    private const val KEY_GRANTED = "invite_granted"

    /**
     * False until grant has run on this device.
     */
    fun isGranted(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_GRANTED, false)

    /**
     * commit() writes synchronously, so the grant is on disk before returning; nothing here
     * revokes it.
     */
    fun grant(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_GRANTED, true).commit()
    }
}
