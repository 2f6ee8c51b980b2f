/*
 * Forwards each emitted passage list downstream, keeping only the passages of one volume; when
 * none match, an empty list is still emitted.
 */
package com.zenlerel.swordholder.viewmodel.passage_editor

import com.zenlerel.swordholder.data.dao.Passage
import kotlinx.coroutines.flow.FlowCollector

class PassagesUnderVolumeCollector(private val downstream: FlowCollector<List<Passage>>, private val volumeId: Int) : FlowCollector<List<Passage>> {
    override suspend fun emit(value: List<Passage>) {
        downstream.emit(value.filter { it.volumeId == volumeId })
    }
}
