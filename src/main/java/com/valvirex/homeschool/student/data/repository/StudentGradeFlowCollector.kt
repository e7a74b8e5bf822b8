/*
 * Maps each preferences snapshot to its student-grade entry and emits it downstream, or null when
 * that key is absent.
 */
package com.valvirex.homeschool.student.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class StudentGradeFlowCollector(private val collector: FlowCollector<String?>) :
    FlowCollector<Preferences> {
    /**
     * Unchanged values are forwarded again for every new snapshot, since nothing here filters
     * repeats.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AuthRepository.PreferencesKeys.STUDENT_GRADE_KEY])
    }
}
