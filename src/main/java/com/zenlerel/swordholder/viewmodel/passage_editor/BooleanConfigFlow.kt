package com.zenlerel.swordholder.viewmodel.passage_editor

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each string of the upstream flow to its boolean value
class BooleanConfigFlow(private val flow :Flow<String>) : Flow<Boolean> {
    /**
     * Each call to collect builds its own collector, so separate collectors never share conversion
     * state.
     */
    override suspend fun collect(downstream :FlowCollector<Boolean>){
        // Runs in the caller's coroutine and passes values on one at a time, in upstream order.
        flow.collect(collector = BooleanConfigCollector(downstream = downstream))
    }
}
