/*
 * Forwards the stored special-needs flag for each preferences snapshot and emits false when the
 * key is absent, so downstream never sees null.
 */
package com.valvirex.homeschool.student.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SpecialNeedsFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AuthRepository.PreferencesKeys.IS_SPECIAL_NEEDS_KEY] ?: false)
    }
}
