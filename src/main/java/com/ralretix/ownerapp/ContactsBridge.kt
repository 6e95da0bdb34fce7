/*
 * Gives web content in a WebView read access to the device's phone contacts, and isAppOrigin is
 * checked on every call. The script first asks hasPermission, and if needed asks the host for the
 * permission through requestPermission, then calls getContacts. getContacts reads each phone row
 * from the contacts provider, sorted by display name, and returns a JSON array of name and phone
 * objects with duplicate numbers removed.
 */
package com.ralretix.ownerapp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject

/**
 * JS-side phone-contact bridge; every call is gated by isAppOrigin.
 */
class ContactsBridge(
    private val context: Context,
    private val isAppOrigin: () -> Boolean,
    private val onRequestPermission: () -> Unit,
) {
    @JavascriptInterface
    fun hasPermission(): Boolean =
        isAppOrigin() &&
            context.checkSelfPermission(
                Manifest.permission.READ_CONTACTS,
            ) == PackageManager.PERMISSION_GRANTED

    @JavascriptInterface
    fun requestPermission() {
        if (isAppOrigin()) {
            onRequestPermission()
        }
    }

    @JavascriptInterface
    fun getContacts(): String {
        // Reuses hasPermission, so a call from another origin or a missing permission returns an
        // empty string rather than a JSON array.
        if (!hasPermission()) return ""

        val items = JSONArray()
        val seen = HashSet<String>()
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            ),
            null,
            null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE LOCALIZED ASC",
        )?.use { cursor ->
            val nameIdx =
                cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val numberIdx =
                cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (cursor.moveToNext()) {
                // Rows with no number column or a null number are skipped.
                val number = numberIdx.takeIf { it >= 0 }?.let(cursor::getString)
                    ?: continue
                // De-duplicate by the digits of the number only.
                val key = number.filter(Char::isDigit)
                // The first row per digit key wins in name order, so "555-0100" and "5550100"
                // become one entry; numbers with no digits are dropped.
                if (key.isBlank() || !seen.add(key)) continue
                // The name falls back to empty when its column is missing; the phone keeps its
                // original formatting, only trimmed.
                items.put(
                    JSONObject()
                        .put("name", nameIdx.takeIf { it >= 0 }?.let(cursor::getString).orEmpty())
                        .put("phone", number.trim()),
                )
            }
        }
        // A null cursor leaves the array empty, so the result is "[]".
        return items.toString()
    }
}
