/*
 * Acts as a task step that receives a summary string and saves it through NovelInfoHelper under
 * the captured passage's id. It then compares that id with the view model's current passage before
 * asking the model to update.
 */
package com.zenlerel.swordholder.viewmodel.passage_editor

import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.model.NovelInfoHelper
import com.zenlerel.swordholder.task.Task

// Stores the generated summary; refreshes only if this passage is the one being edited
internal class SavePassageSummaryTask(private val novelInfoHelper :NovelInfoHelper, private val passage :Passage, private val model :PassageEditorViewModel) : suspend (Task.TaskScope<String, Unit>, String) -> Unit {
    override suspend operator fun invoke(scope :Task.TaskScope<String, Unit>, summary :String){
        novelInfoHelper.setPassageSummary(passageId = passage.passageId, summary = summary);
        val currentPassage = model._currentPassage.value
        // When no passage is open, the value is null and no update is requested.
        if(currentPassage != null && passage.passageId == currentPassage.passageId){
            model.updateCurrentPassage();
        }
    }
}
