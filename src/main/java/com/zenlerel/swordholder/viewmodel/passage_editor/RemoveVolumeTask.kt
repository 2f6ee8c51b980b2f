/*
 * Deletes each passage of a volume in order, reporting a message and progress per passage, and
 * deletes the volume itself only after the loop finishes.
 */
package com.zenlerel.swordholder.viewmodel.passage_editor

import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.task.Task

class RemoveVolumeTask(private val passages: List<Passage>, private val model: PassageEditorViewModel, private val volumeId: Int) : suspend (Task.TaskScope<Unit, Unit>, Unit) -> Unit {
    override suspend operator fun invoke(
        taskScope: Task.TaskScope<Unit, Unit>,
        fn: Unit
    ) {
        passages.forEachIndexed { index, passage ->
            taskScope.updateMessage("正在删除 ${passage.title}")
            model.removePassageSuspend(passage.passageId)
            // Progress counts completed passages, e.g. after the second of five it reports 2 of 5.
            taskScope.updateProgress(index + 1, passages.size)
        }
        model.volumeRepository.deleteById(volumeId)
    }
}
