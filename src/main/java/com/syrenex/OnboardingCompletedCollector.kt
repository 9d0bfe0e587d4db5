/*
 * Copies each Boolean collected from a flow into a produceState value, so the latest emission
 * becomes Compose state.
 */
package com.syrenex

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

internal class OnboardingCompletedCollector(
    private val produceStateScope: ProduceStateScope<Boolean?>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        produceStateScope.value = value
    }
}
