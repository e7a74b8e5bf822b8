/*
 * Exposes the stored student id as a flow by wrapping each collection of the preferences flow in
 * StudentIdFlowCollector.
 */
package com.valvirex.homeschool.student.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StudentIdFlow(private val source: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(StudentIdFlowCollector(collector))
    }
}
