/*
 * Adapts a boolean collector to strings: each emitted string goes downstream, in order, as its
 * normallyToBoolean result.
 */
package com.zenlerel.swordholder.viewmodel.passage_editor

import com.zenlerel.swordholder.tools.normallyToBoolean
import kotlinx.coroutines.flow.FlowCollector

class BooleanConfigCollector(private val downstream :FlowCollector<Boolean>) :FlowCollector<String>{
    override suspend fun emit(it :String){
        downstream.emit(value = it.normallyToBoolean())
    }
}
