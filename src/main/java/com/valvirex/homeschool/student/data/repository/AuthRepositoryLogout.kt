/*
 * Clears every key in the given edit, not only the auth keys.
 */
package com.valvirex.homeschool.student.data.repository

import androidx.datastore.preferences.core.MutablePreferences

// Logout helpers
internal fun clearAuthPreferences(prefs: MutablePreferences) {
    prefs.clear()
}
