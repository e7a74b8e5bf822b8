/*
 * Maps each preferences snapshot to its student-id entry and emits it downstream, or null when the
 * key is absent.
 */
package com.valvirex.homeschool.student.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class StudentIdFlowCollector(private val collector: FlowCollector<String?>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AuthRepository.PreferencesKeys.STUDENT_ID_KEY])
    }
}
