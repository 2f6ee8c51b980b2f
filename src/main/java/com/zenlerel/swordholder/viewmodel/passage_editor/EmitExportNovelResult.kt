/*
 * Runs an export task, removes it from the view model's task list, then emits one toast from the
 * success or failure string resource.
 */
package com.zenlerel.swordholder.viewmodel.passage_editor

import com.zenlerel.swordholder.R
import com.zenlerel.swordholder.applicationContext
import com.zenlerel.swordholder.task.AbstractTask

internal suspend fun PassageEditorViewModel.emitExportNovelResult(task: AbstractTask<Unit, String>) {
    val result = task.execute(Unit)
    // Removal waits for execute to return, so the task stays listed while exporting.
    _tasks.remove(task)
    if (result.isSuccess) {
        _toasts.emit(
            applicationContext.getString(
                R.string.export_txt_success,
                result.getOrNull() ?: ""
            )
        )
    } else {
        _toasts.emit(
            applicationContext.getString(
                R.string.export_txt_failed,
                result.exceptionOrNull() ?: ""
            )
        )
    }
}
