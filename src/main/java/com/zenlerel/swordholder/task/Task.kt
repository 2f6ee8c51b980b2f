package com.zenlerel.swordholder.task

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.takeWhile

/**
 * [Task], general class that describes a method that is running in the background,
 * takes data as input, then returns other data as return value
 *
 * @property name name of this task
 * @property progressMaxValue the max value of progress, defaults to 1
 * @property initialMessage initial status message, defaults to ""
 * @property taskFunc actual function this is executed
 * @param A type of input data
 * @param B type of output data
 */
open class Task<A, B>(
    name: String = "",
    val progressMaxValue: Int = 1,
    initialMessage: String = "",
    val taskFunc: suspend TaskScope<A, B>.(A) -> B,
) : AbstractTask<A, B>(name) {

    /**
     * Task scope, helps [taskFunc] to send progress and message, also
     * check cancelling status
     *
     * @param A type of input data
     * @param B type of output data
     */
    interface TaskScope<A, B> {
        suspend fun updateProgress(current: Int, max: Int)
        suspend fun updateMessage(message: String)
        suspend fun isCancelled(): Boolean
        suspend fun checkCancelled()
    }

    protected val mutableProgressFlow = MutableStateFlow(0 to progressMaxValue)
    protected val mutableMessageFlow = MutableStateFlow(initialMessage)

    override val progress: Flow<Pair<Int, Int>> =
            flow {
                // Combining with end lets this flow finish. Values pass through only while end is
                // false, and collection stops as soon as end turns true.
                mutableProgressFlow.combine(end) {
                            progress, end -> progress to end
                        }.takeWhile { !it.second }
                        .collect { emit(it.first) }

                // Once ended, progress is always reported as full, even if the last update was
                // partial. For example, 3 to 10 is followed by 10 to 10.
                emit(progressMaxValue to progressMaxValue)
            }

    override val message: Flow<String> =
            flow {
                mutableMessageFlow.combine(end) {
                            message, end -> message to end
                        }.takeWhile { !it.second }
                        .collect { emit(it.first) }

                // The latest message is sent again after the end so collectors see the final text,
                // possibly twice.
                emit(mutableMessageFlow.value)
            }

    private val taskScope = object : TaskScope<A, B> {
        override suspend fun updateProgress(current: Int,
                                            max: Int) = mutableProgressFlow.emit(current to max)

        override suspend fun updateMessage(message: String) = mutableMessageFlow.emit(message)
        override suspend fun isCancelled(): Boolean = cancelled.value
        // Cancellation is cooperative. taskFunc must call this or isCancelled itself, because
        // nothing here interrupts it.
        override suspend fun checkCancelled() =
                if(cancelled.value) throw TaskCancelException("Task cancelled") else Unit

    }

    override suspend fun call(param: A): B {
        // Reset so a reused task starts at 0 of max rather than at the previous run's final value.
        mutableProgressFlow.emit(0 to progressMaxValue)
        val b = taskFunc(taskScope, param)
        // Reached only when taskFunc returns normally. If it throws, progress keeps its last
        // reported value.
        mutableProgressFlow.emit(progressMaxValue to progressMaxValue)

        return b
    }
}
