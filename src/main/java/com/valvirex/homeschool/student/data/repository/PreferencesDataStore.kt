package com.valvirex.homeschool.student.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The one preferences DataStore of the app: the session and the student's details.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "homeschool_student_prefs")
