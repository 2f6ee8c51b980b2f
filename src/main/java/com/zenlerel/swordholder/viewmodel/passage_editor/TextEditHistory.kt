/*
 * Keeps an undoable list of editor text snapshots with a cursor index. addHistory appends a
 * snapshot after discarding anything past the cursor, undo and redo move the cursor and return the
 * snapshot there, and resetHistory starts over from one entry.
 */
package com.zenlerel.swordholder.viewmodel.passage_editor

import androidx.compose.ui.text.input.TextFieldValue
import java.util.LinkedList

class TextEditHistory(textFieldValue: TextFieldValue?) {
    /**
     * Index of the snapshot currently shown; undo stops once it reaches 0, so the first entry is
     * never undone past.
     */
    private var _currentIndex = 0
    private val _history = LinkedList<TextFieldValue>()
    private val maxHistoryCount = 30

    init {
        textFieldValue?.let {
            _history.addLast(textFieldValue)
        }
    }

    fun hasHistory(): Boolean = _history.isNotEmpty() && _currentIndex >= 1

    fun canRedo(): Boolean = _currentIndex < _history.size - 1

    fun resetHistory(textFieldValue: TextFieldValue) {
        _history.clear()
        _history.add(textFieldValue)
        _currentIndex = 0
    }

    fun undo(): TextFieldValue? {
        if (!hasHistory()) return null
        return _history[--_currentIndex]
    }

    fun redo(): TextFieldValue? {
        if (!canRedo()) return null
        return _history[++_currentIndex]
    }

    fun addHistory(newValue: TextFieldValue) {
        // Drop the redo branch before recording a new value.
        if (_history.isNotEmpty() && _currentIndex < _history.size - 1) {
            _history.subList(_currentIndex + 1, _history.size).clear()
        }
        _history.add(newValue)
        // Adding a 31st entry drops the oldest, which leaves 30 entries and the cursor at 29.
        if (_history.size > maxHistoryCount) {
            _history.removeFirst()
        }
        _currentIndex = _history.size - 1
    }
}
