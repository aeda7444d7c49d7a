/*
 * Each paired-flag emission triggers a paired-state re-render; the emitted value itself is
 * ignored.
 */
package com.gallalix.tv.ui

import kotlinx.coroutines.flow.FlowCollector

class PairedCollector(private val activity: MainActivity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        activity.renderPairedState()
    }
}
