package com.zenlerel.swordholder.viewmodel.passage_editor

import com.zenlerel.swordholder.data.dao.LongText
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream LongText to its content, one string per upstream emission.
 */
class SummarizedTextAltFlow(private val upstream: Flow<LongText?>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>){
        upstream.collect(SummarizedTextAltCollector(collector))
    }
}
