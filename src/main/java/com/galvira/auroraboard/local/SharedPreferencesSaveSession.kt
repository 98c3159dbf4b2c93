/*
 * Saves a session under the key as JSON with token and user_id fields, which is the shape
 * sharedPreferencesReadSession expects.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

import com.galvira.auroraboard.model.Session

import org.json.JSONObject

fun sharedPreferencesSaveSession(sharedPreferences: SharedPreferences, session: Session, sessionKey: String) {
    val sharedPreferencesSessionJSON = JSONObject()
    sharedPreferencesSessionJSON.put("token", session.token)
    sharedPreferencesSessionJSON.put("user_id", session.userId)
    val sharedPreferencesSessionString = sharedPreferencesSessionJSON.toString()
    val sharedPreferencesEditor = sharedPreferences.edit()
    sharedPreferencesEditor.putString(sessionKey, sharedPreferencesSessionString)
    // commit writes synchronously, so a read made right after it sees the new value.
    sharedPreferencesEditor.commit()
}
