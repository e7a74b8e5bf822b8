/*
 * Wraps a preferences flow so that each collection maps every snapshot through
 * SpecialNeedsFlowCollector, giving one Boolean per upstream emission.
 */
package com.valvirex.homeschool.student.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SpecialNeedsFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SpecialNeedsFlowCollector(collector))
    }
}
