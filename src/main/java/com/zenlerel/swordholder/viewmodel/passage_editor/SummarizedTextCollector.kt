/*
 * Turns each nullable LongText into its content string for downstream; a null value yields an
 * empty string.
 */
package com.zenlerel.swordholder.viewmodel.passage_editor

import com.zenlerel.swordholder.data.dao.LongText
import kotlinx.coroutines.flow.FlowCollector

class SummarizedTextCollector(private val downstream: FlowCollector<String>) : FlowCollector<LongText?> {
    override suspend fun emit(value: LongText?) {
        val text = value?.content ?: ""
        downstream.emit(text)
    }
}
