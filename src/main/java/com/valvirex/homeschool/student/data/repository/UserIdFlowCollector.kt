/*
 * Forwards the stored user id from each preferences snapshot and emits null when the key is
 * absent. Repeated values are not filtered out.
 */
package com.valvirex.homeschool.student.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class UserIdFlowCollector(private val downstream: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AuthRepository.PreferencesKeys.USER_ID_KEY])
    }
}
