/*
 * Base for tasks that take an A and yield a Result of B on a swappable dispatcher. execute runs
 * the subclass's call between cancellation checks, turns any Exception into a failure, then runs
 * the registered finallyDo actions in order and marks the task ended. cancel sets the flag that
 * checkCancelled polls, and convert and combineTask wrap this task into other task types.
 */
package com.zenlerel.swordholder.task

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

abstract class AbstractTask<A, B>(val name: String = "") {

    private val _end = MutableStateFlow(false)

    var coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO
        protected set

    /**
     * Keeps registration order; CopyOnWriteArrayList lets finallyDo add actions while execute
     * iterates without a ConcurrentModificationException.
     */
    private val finallyDoList: MutableList<suspend (Result<B>) -> Unit> = CopyOnWriteArrayList() //任务结束后执行

    /**
     * 取消标记
     */
    protected val cancelled = MutableStateFlow(false)

    abstract val message: Flow<String>

    abstract val progress: Flow<Pair<Int, Int>>

    /**
     * 先发出 false，任务结束（_end 变为 true）后发出 true 并结束
     */
    val end: Flow<Boolean> = flow {
        emit(false)
        // takeWhile stops at the first true, so only false values pass here; if _end is already
        // true at collection, the flow emits false then true at once.
        _end.takeWhile { !it }
            .collect { emit(it) }
        emit(true)
    }

    suspend fun execute(param: A): Result<B> {
        return withContext(coroutineDispatcher) {
            // Resets the flag so a rerun of the same task reports not-ended until it finishes
            // again.
            _end.emit(false)
            try {
                checkCancelled()
                val result = Result.success(call(param))
                // A cancel that arrived while call ran still yields a failure, and the computed
                // value is dropped.
                checkCancelled()
                result
            }catch (e: Exception) {
                Result.failure<B>(e)
            }.also {
                // Actions see the final Result, and _end turns true only after they all return.
                finallyDoList.forEach { action ->
                    action(it)
                }
                _end.emit(true)
            }
        }
    }

    protected fun checkCancelled() {
        if (cancelled.value) {
            throw TaskCancelException("Task cancelled")
        }
    }

    protected abstract suspend fun call(param: A): B

    open suspend fun cancel() {
        this.cancelled.emit(true)

        // For a group, cancellation cascades to members not already cancelled, skipping the group
        // itself.
        if (this is TaskGroup) {
            this.tasks.filter { it != this && !it.cancelled.value }
                .forEach {
                    it.cancel()
                }
        }
    }

    fun <C> convert(converter: (B) -> C): AbstractTask<A, C> {
        return ConvertTask(this, name, converter)
    }

    fun <C> combineTask(name: String = "", task: AbstractTask<B, C>): CombinedTask<A, B, C> {
        return CombinedTask(name.ifEmpty { this.name }, this, task)
    }

    fun <C> combineTask(name: String = "", taskFunc: suspend Task.TaskScope<B, C>.(B) -> C): CombinedTask<A, B, C> {
        return CombinedTask(name.ifEmpty { this.name }, this, Task<B, C>(taskFunc = taskFunc))
    }

    fun finallyDo(finallyDo: suspend (Result<B>) -> Unit): AbstractTask<A, B> {
        finallyDoList.add(finallyDo)
        return this
    }

    fun withContext(coroutineDispatcher: CoroutineDispatcher): AbstractTask<A, B> {
        this.coroutineDispatcher = coroutineDispatcher
        return this
    }

    fun isEnd(): Boolean {
        return _end.value
    }
}
