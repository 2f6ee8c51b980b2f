/*
 * Exception that a task's checkCancelled throws once cancellation has been requested.
 */
package com.zenlerel.swordholder.task

class TaskCancelException(message: String, cause: Throwable? = null) : Exception(message, cause)
