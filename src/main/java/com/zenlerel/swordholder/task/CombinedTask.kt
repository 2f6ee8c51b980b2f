/*
 * Chains two tasks so the first one's result becomes the second one's input, and exposes the pair
 * as a single task. Progress adds up both sub-tasks' counts. The message follows whichever
 * sub-task the shared currentTaskFlow marks as running. combineTasks folds a list of same-typed
 * tasks into one through combineTask.
 */
package com.zenlerel.swordholder.task

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine

class CombinedTask<A, B, C>(
    name: String = "",
    val taskA: AbstractTask<A, B>,
    val taskB: AbstractTask<B, C>
) : AbstractTask<A, C>(name), TaskGroup {

    /**
     * Adds the pairs element by element: (2,5) and (1,3) give (3,8). Nothing is emitted until both
     * sub-flows have emitted.
     */
    override val progress: Flow<Pair<Int, Int>> = combine(taskA.progress, taskB.progress) { progressA, progressB ->
        progressA.first + progressB.first to progressA.second + progressB.second
    }

    private val currentTaskFlow = MutableStateFlow<AbstractTask<*, *>?>(null)

    // Shows the message of whichever sub-task is currently running, again as soon as it changes
    override val message: Flow<String> = combine(taskA.message, taskB.message, currentTaskFlow) { messageA, messageB, currentTask ->
        when (currentTask) {
            taskA -> messageA
            taskB -> messageB
            else -> ""
        }
    }

    /**
     * Delegates to the flow's value, so each assignment in call re-emits message.
     */
    private var _currentTask: AbstractTask<*, *>? by currentTaskFlow::value

    override val tasks get() = listOf(taskA, taskB)

    /**
     * A failure from taskA is rethrown by getOrThrow before taskB starts. Between the two steps
     * the current task is null, so message shows an empty string.
     */
    override suspend fun call(param: A): C {
        _currentTask = taskA
        checkCancelled()
        val resA = taskA.execute(param)
        _currentTask = null
        checkCancelled()
        val valueA = resA.getOrThrow()
        _currentTask = taskB
        checkCancelled()
        val resB = taskB.execute(valueA)
        _currentTask = null
        checkCancelled()
        return resB.getOrThrow()
    }

    /**
     * Descends into nested groups. A group that reports no running task stands for itself, and an
     * idle CombinedTask returns this.
     */
    override val currentRunningTask: AbstractTask<*, *> get() =
        when (val task = _currentTask) {
            null -> this
            is TaskGroup -> task.currentRunningTask ?: task
            else -> task
        }
}

fun <T> combineTasks(name: String = "", tasks: List<AbstractTask<T, T>>): AbstractTask<T, T> {
    // An empty list gives a task that returns its input unchanged.
    if (tasks.isEmpty()) return Task(name) { param -> param }
    var res = tasks.first()
    // Folds from the left: [t1,t2,t3] becomes t1.combineTask(t2).combineTask(t3).
    for (i in 1..<tasks.size) {
        res = res.combineTask(name, tasks[i])
    }
    return res
}
