/*
 * Adapts a nullable book flow into a non-null one, replacing each null upstream value with a
 * placeholder book.
 */
package com.zenlerel.swordholder.viewmodel.passage_editor

import com.zenlerel.swordholder.data.dao.Book
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NonNullBookFlow(private val upstream: Flow<Book?>) : Flow<Book> {
    override suspend fun collect(collector: FlowCollector<Book>) {
        // Each collect wraps the downstream collector afresh.
        upstream.collect(NonNullBookCollector(collector))
    }
}
