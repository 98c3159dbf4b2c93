/*
 * Removes the stored session under the key and writes it out synchronously with commit.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

fun sharedPreferencesDeleteSession(sharedPreferences: SharedPreferences, sessionKey: String) {
    val sharedPreferencesEditor = sharedPreferences.edit()
    sharedPreferencesEditor.remove(sessionKey)
    sharedPreferencesEditor.commit()
}
