/*
 * Wraps a fixed value as a task: call ignores its parameter and returns obj, while progress
 * reports 0 of 1 until end emits true, then 1 of 1.
 */
package com.zenlerel.swordholder.task

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.takeWhile

class DirectTask<A, B>(
    name: String = "",
    val desc: String = "",
    private val obj: B
) : AbstractTask<A, B>(name) {
    override val progress: Flow<Pair<Int, Int>> = flow {
        emit(0 to 1)
        // Wait until the task reports that it has ended
        end.takeWhile { !it }.collect { }
        // Also reached if end completes without ever emitting true.
        emit(1 to 1)
    }
    override val message: Flow<String> = flow {
        emit(desc)
    }
    override suspend fun call(param: A): B {
        return obj
    }
}
