/*
 * Forwards the stored user name for each snapshot and emits null when the key is absent, which
 * happens when the saved user had no name.
 */
package com.valvirex.homeschool.student.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class UserNameFlowCollector(private val downstream: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AuthRepository.PreferencesKeys.USER_NAME_KEY])
    }
}
