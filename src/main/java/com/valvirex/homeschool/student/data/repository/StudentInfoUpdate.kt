/*
 * Acts as a suspend edit function that writes the student's user name into mutable preferences.
 */
package com.valvirex.homeschool.student.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.valvirex.homeschool.student.data.model.Student

class StudentInfoUpdate(private val student: Student) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Other keys are left untouched by this edit.
        preferences[AuthRepository.PreferencesKeys.USER_NAME_KEY] = student.user.name
    }
}
