/*
 * Maps each preferences snapshot to its last-login entry and emits it downstream, or null when the
 * key is absent.
 */
package com.valvirex.homeschool.student.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastLoginFlowCollector(private val collector: FlowCollector<String?>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AuthRepository.PreferencesKeys.LAST_LOGIN_KEY])
    }
}
