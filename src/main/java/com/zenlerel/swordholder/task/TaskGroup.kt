/*
 * Describes a group of tasks and which one, if any, is currently running.
 */
package com.zenlerel.swordholder.task

interface TaskGroup {
    val tasks: List<AbstractTask<*, *>>
    val currentRunningTask: AbstractTask<*, *>?
}
