/*
 * Wraps a preferences flow so that each collection maps every snapshot through UserIdFlowCollector
 * into the stored user id, one per emission.
 */
package com.valvirex.homeschool.student.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UserIdFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(UserIdFlowCollector(collector))
    }
}
