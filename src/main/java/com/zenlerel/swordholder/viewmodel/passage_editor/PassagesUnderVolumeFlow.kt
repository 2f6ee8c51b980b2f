/*
 * Exposes an upstream passage-list flow restricted to the passages of one volume.
 */
package com.zenlerel.swordholder.viewmodel.passage_editor

import com.zenlerel.swordholder.data.dao.Passage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PassagesUnderVolumeFlow(private val upstream: Flow<List<Passage>>, private val volumeId: Int) : Flow<List<Passage>> {
    override suspend fun collect(collector: FlowCollector<List<Passage>>) {
        // Every collect runs the upstream again through its own filter bound to volumeId.
        upstream.collect(PassagesUnderVolumeCollector(collector, volumeId))
    }


}
