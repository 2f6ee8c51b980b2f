/*
 * Runs the passage and book title update inside one Room transaction on userDb, and does nothing
 * when the passage is null.
 */
package com.zenlerel.swordholder.viewmodel.passage_editor

import androidx.room.withTransaction
import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.data.userDb

internal suspend fun PassageEditorViewModel.updatePassageTitleInTransaction(newPassage: Passage?) {
    newPassage?.let {
        userDb.withTransaction {
            updatePassageTitleTransaction(newPassage)
        }
    }
}
