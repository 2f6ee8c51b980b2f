package com.zenlerel.swordholder.viewmodel.passage_editor

import com.zenlerel.swordholder.data.dao.Book
import kotlinx.coroutines.flow.FlowCollector

class NonNullBookCollector(private val downstream: FlowCollector<Book>) : FlowCollector<Book?> {
    /**
     * Downstream never gets null; a missing book arrives as Book(-1, "Error") instead.
     */
    override suspend fun emit(value: Book?) {
        // Placeholder book with all remaining fields at their defaults
        downstream.emit(value ?: Book(-1, "Error"))
    }
}
