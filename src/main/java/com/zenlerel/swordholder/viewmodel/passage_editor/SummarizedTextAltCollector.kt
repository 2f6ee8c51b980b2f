package com.zenlerel.swordholder.viewmodel.passage_editor

import com.zenlerel.swordholder.data.dao.LongText
import kotlinx.coroutines.flow.FlowCollector

class SummarizedTextAltCollector(private val downstream: FlowCollector<String>) : FlowCollector<LongText?> {
    override suspend fun emit(value: LongText?) {
        // A missing LongText yields an empty string, keeping the downstream type non-null.
        val text = value?.content ?: ""
        downstream.emit(text)
    }
}
