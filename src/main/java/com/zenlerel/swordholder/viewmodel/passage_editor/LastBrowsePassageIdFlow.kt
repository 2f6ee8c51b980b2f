/*
 * Turns a Flow of nullable books into a Flow of last browsed passage ids; each collect collects
 * the source through a wrapping collector.
 */
package com.zenlerel.swordholder.viewmodel.passage_editor

import com.zenlerel.swordholder.data.dao.Book
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastBrowsePassageIdFlow(
    private val flow: Flow<Book?>,
): Flow<Int> {

    /**
     * 数据流的所有扩展函数都是调用这个方法，我们实现它，直接调用源数据流的collect方法，
     * 注意源数据流需要自定义的Collector取数据，就是我们自定义的Collector，他是对源数据流的包装
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(LastBrowsePassageIdCollector(collector))
    }

}
