package com.gallalix.tv.ui

import com.gallalix.tv.server.PairRequestManager
import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands each pending pair request from the flow to the activity for rendering; null means none is pending.
 */
class PairRequestCollector(private val activity: MainActivity) : FlowCollector<PairRequestManager.Request?> {
    override suspend fun emit(value: PairRequestManager.Request?) {
        activity.renderPairRequest(value)
    }
}
