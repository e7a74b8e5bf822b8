/*
 * Copies an auth response into preference keys within one edit. The id and email are always
 * written. The token, name, last login and special-needs flag are set only when non-null, so a
 * null leaves any earlier stored value in place.
 */
package com.valvirex.homeschool.student.data.repository

import androidx.datastore.preferences.core.MutablePreferences

import com.valvirex.homeschool.student.data.model.AuthResponse

internal fun writeAuthData(prefs: MutablePreferences, authResponse: AuthResponse) {
    authResponse.token?.let { prefs[AuthRepository.PreferencesKeys.TOKEN_KEY] = it }
    prefs[AuthRepository.PreferencesKeys.USER_ID_KEY] = authResponse.user.id
    prefs[AuthRepository.PreferencesKeys.USER_EMAIL_KEY] = authResponse.user.email
    authResponse.user.name?.let { prefs[AuthRepository.PreferencesKeys.USER_NAME_KEY] = it }
    authResponse.user.lastLogin?.let { prefs[AuthRepository.PreferencesKeys.LAST_LOGIN_KEY] = it }
    authResponse.user.isSpecialNeeds?.let { prefs[AuthRepository.PreferencesKeys.IS_SPECIAL_NEEDS_KEY] = it }
}
