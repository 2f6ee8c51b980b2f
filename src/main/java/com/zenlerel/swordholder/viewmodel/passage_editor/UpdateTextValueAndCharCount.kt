/*
 * Saves the new passage text and the passage row, then sets the book's character count to this
 * passage's count plus restBookCharCount; a null passage is ignored.
 */
package com.zenlerel.swordholder.viewmodel.passage_editor

import com.zenlerel.swordholder.data.dao.LongText
import com.zenlerel.swordholder.data.dao.Passage

internal suspend fun PassageEditorViewModel.updateTextValueAndCharCount(
    passage: Passage?, newText: String
) {
    passage ?: return
    longTextRepository.update(LongText(passage.contentId, newText))
    passageRepository.update(passage)
    bookRepository.updateCharCount(bookId, passage.charCount + restBookCharCount)
}
