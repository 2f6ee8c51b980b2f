/*
 * Runs a preparation task that yields the real task, then runs that task with the same parameter.
 * Progress and messages are exposed as one combined stream: each flow first relays the preparation
 * task's stream, then waits until _prepared or end is true, then relays the prepared task's
 * stream. call() publishes the task in preparedTask, which switches currentRunningTask and tasks
 * over to it.
 */
package com.zenlerel.swordholder.task

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow

/**
 * 先执行准备任务得到实际任务，再执行实际任务
 * 准备任务的进度按[prepareMaxProgress]缩放，实际任务的进度按[taskMaxProgress]缩放并接在其后，
 * progress的第二个参数为[prepareMaxProgress] + [taskMaxProgress]
 */
class NeedPrepareTask<A, B>(
    name: String = "", // 任务名字
    private val prepareMaxProgress: Int = 1,
    private val taskMaxProgress: Int = 99,
    private val prepareTask: AbstractTask<A, AbstractTask<A, B>>
) : AbstractTask<A, B>(name), TaskGroup {

    /**
     * Stays null until preparation succeeds and is never cleared here.
     */
    private var preparedTask: AbstractTask<A, B>? = null
    /**
     * Reset to false at the start of each call so waiting collectors block until the new task is
     * published.
     */
    private val _prepared = MutableStateFlow(false)

    override val progress: Flow<Pair<Int, Int>> = flow {
        // With the defaults, preparation progress 1 of 2 gives (1*1)/2 = 0.5, truncated to 0 of
        // 100.
        prepareTask.progress.collect { value ->
            emit(
                Pair(
                    ((value.first * prepareMaxProgress).toFloat() / value.second).toInt(),
                    taskMaxProgress + prepareMaxProgress
                )
            )
        }
        // Suspends until the task is published or this task has ended, so preparedTask is read
        // only after it could be set.
        combine(_prepared, end) { prepared, ended -> prepared || ended }.firstOrNull { it }
        // Offset past the preparation share: with the defaults, 1 of 2 gives 1 + 49.5, truncated
        // to 50 of 100.
        preparedTask?.progress?.collect { value ->
            emit(
                Pair(
                    (prepareMaxProgress + (value.first * taskMaxProgress).toFloat() / value.second).toInt(),
                    taskMaxProgress + prepareMaxProgress
                )
            )
        }
        // Each value from the prepared task's end flow emits full progress.
        preparedTask?.end?.collect {
            emit(Pair(taskMaxProgress + prepareMaxProgress, taskMaxProgress + prepareMaxProgress))
        }
    }

    override val message: Flow<String> = flow {
        prepareTask.message.collect { value ->
            emit(value)
        }
        combine(_prepared, end) { prepared, ended -> prepared || ended }.firstOrNull { it }
        // The prepared task's messages are skipped once this task has ended.
        if (!isEnd()) {
            preparedTask?.message?.collect { value ->
                emit(value)
            }
        }
    }

    override suspend fun call(param: A): B {
        _prepared.emit(false)
        val task = prepareTask.execute(param).getOrThrow()
        checkCancelled()
        // Assigned before _prepared becomes true, so flows resuming at the wait already see it.
        preparedTask = task
        _prepared.emit(true)
        checkCancelled()
        val result = task.execute(param)
        checkCancelled()
        return result.getOrThrow()
    }

    /**
     * 获取正在执行任务
     * 返回准备任务或者实际任务，根据完成状态
     */
    override val currentRunningTask: AbstractTask<*, *>
        get() = when (preparedTask) {
            // Before preparation completes, only the preparation task can be running.
            null -> prepareTask
            else -> if (preparedTask is TaskGroup) (preparedTask as TaskGroup).currentRunningTask ?: preparedTask!! else preparedTask!!
        }

    /**
     * 准备完成前只包含准备任务
     */
    override val tasks: List<AbstractTask<*, *>> get() = when (preparedTask) {
        null -> listOf(prepareTask)
        else -> listOf(prepareTask, preparedTask!!)
    }
}
