/*
 * Passes every update-manager state emission straight to the activity to render, without
 * filtering.
 */
package com.gallalix.tv.ui

import com.gallalix.tv.update.UpdateManager
import kotlinx.coroutines.flow.FlowCollector

class UpdateStateCollector(private val activity: MainActivity) : FlowCollector<UpdateManager.State> {
    override suspend fun emit(value: UpdateManager.State) {
        activity.renderUpdateState(value)
    }
}
