/*
 * Exposes the stored student grade as a flow by wrapping each collection of the preferences flow
 * in StudentGradeFlowCollector.
 */
package com.valvirex.homeschool.student.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StudentGradeFlow(private val source: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(StudentGradeFlowCollector(collector))
    }
}
