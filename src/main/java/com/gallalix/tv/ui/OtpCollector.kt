package com.gallalix.tv.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each emitted one-time code string to the activity for display; null means no code is pending.
 */
class OtpCollector(private val activity: MainActivity) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        activity.renderOtp(value)
    }
}
