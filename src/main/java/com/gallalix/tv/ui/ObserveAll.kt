/*
 * Launches four child coroutines in the caller's scope, each collecting one flow into a collector
 * that passes every emission to an activity render method; all end with that scope.
 */
package com.gallalix.tv.ui

import com.gallalix.tv.server.PairRequestManager
import com.gallalix.tv.server.PairingState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun CoroutineScope.observeAll(activity: MainActivity) {
    launch { PairingState.currentOtp.collect(OtpCollector(activity)) }
    launch { activity.auth.paired.collect(PairedCollector(activity)) }
    launch { PairRequestManager.pending.collect(PairRequestCollector(activity)) }
    launch { activity.updates.state.collect(UpdateStateCollector(activity)) }
}
