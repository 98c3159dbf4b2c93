/*
 * Reads a session stored as JSON text under the key and returns null when nothing is stored. An
 * entry that lacks token or user_id is deleted.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

import com.galvira.auroraboard.model.Session

import org.json.JSONObject

fun sharedPreferencesReadSession(sharedPreferences: SharedPreferences, sessionKey: String): Session? {
    val sharedPreferencesSessionString = sharedPreferences.getString(sessionKey, null)
    if (sharedPreferencesSessionString != null) {
        // Malformed JSON makes this constructor throw a JSONException, which is not caught here.
        val sharedPreferencesSessionJSON = JSONObject(sharedPreferencesSessionString)
        val token = if (sharedPreferencesSessionJSON.has("token")) sharedPreferencesSessionJSON.getString("token") else null
        val userId = if (sharedPreferencesSessionJSON.has("user_id")) sharedPreferencesSessionJSON.getInt("user_id") else null
        if (token != null && userId != null) {
            return Session(token = token, userId = userId)
        } else {
            // Removing the partial entry means the next read finds nothing and returns null.
            sharedPreferencesDeleteSession(sharedPreferences, sessionKey)
        }
    }
    return null
}
