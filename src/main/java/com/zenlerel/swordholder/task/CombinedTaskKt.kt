@file:JvmName("CombinedTaskKt")

package com.zenlerel.swordholder.task

fun <T> combineTasks(name: String = "", tasks: List<AbstractTask<T, T>>): AbstractTask<T, T> {
    // An empty list gives a task that returns its input unchanged.
    if (tasks.isEmpty()) return Task(name) { param -> param }
    var res = tasks.first()
    for (i in 1..<tasks.size) {
        res = res.combineTask(name, tasks[i])
    }
    return res
}
