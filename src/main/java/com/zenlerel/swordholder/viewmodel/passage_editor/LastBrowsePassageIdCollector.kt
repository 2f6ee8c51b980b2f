/*
 * Wraps an Int collector so it can receive Book values, forwarding each book's last browsed
 * passage id.
 */
package com.zenlerel.swordholder.viewmodel.passage_editor

import com.zenlerel.swordholder.data.dao.Book
import kotlinx.coroutines.flow.FlowCollector

class LastBrowsePassageIdCollector(
    private val collector: FlowCollector<Int>
): FlowCollector<Book?> {

    /**
     * 这个方法作为我们对源数据流的包装，实际上最终执行的是collector流的这个方法
     */
    override suspend fun emit(value: Book?) {
        // A null book is forwarded as -1.
        val id = value?.lastBrowsePassageId ?: -1
        collector.emit(id)
    }

}
