/*
 * Serves as a task's result step: it stores the summary string the task delivers for the captured
 * passage, then asks the view model to update its current passage.
 */
package com.zenlerel.swordholder.viewmodel.passage_editor

import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.model.NovelInfoHelper
import com.zenlerel.swordholder.task.Task

// Stores the generated summary and refreshes the current passage
internal class SaveCurrentPassageSummaryTask(private val novelInfoHelper :NovelInfoHelper, private val passage :Passage, private val model :PassageEditorViewModel) : suspend (Task.TaskScope<String, Unit>, String) -> Unit {
    /**
     * The scope argument goes unused; only the delivered summary matters.
     */
    override suspend operator fun invoke(scope :Task.TaskScope<String, Unit>, summary :String){
        novelInfoHelper.setPassageSummary(passageId = passage.passageId, summary = summary);
        model.updateCurrentPassage();
    }
}
