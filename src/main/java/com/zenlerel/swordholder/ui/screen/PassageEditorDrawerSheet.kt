/*
 * Lays out the passage editor's modal drawer: a header row holding the book's bookmarks title, a
 * sort button and a more-menu button, above the list of passage titles. The book, passages and
 * volumes arrive as Compose State objects and are read inside this function, so a change in any of
 * them recomposes the sheet. Two pieces of state are created here, the drag-reorder flag and the
 * menu's open flag, and both are handed to PassageEditorMoreMenu, while the flag's current value
 * also goes to PassageTitleList. The scope, view model and context are passed through unchanged.
 */
package com.zenlerel.swordholder.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenlerel.swordholder.R
import com.zenlerel.swordholder.data.dao.Book
import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.data.dao.Volume
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun PassageEditorDrawerSheet(
    scope: CoroutineScope,
    viewModel: PassageEditorViewModel,
    drawerState: DrawerState,
    bookState: State<Book?>,
    context: Context,
    passagesState: State<List<Passage>>,
    volumesState: State<List<Volume>>,
) {
    // The sheet is fixed at 300 dp wide and full height, and WindowInsets(0) gives it no
    // system-bar insets, so the sheet itself does not push its content away from the status or
    // navigation bars.
    ModalDrawerSheet(
        modifier = Modifier
            .width(300.dp)
            .fillMaxHeight()
            .padding(0.dp),
        windowInsets = WindowInsets(0),
        content = {
            // Drag sort, switched in the more menu and read by the passage list.
            val dragReorder = remember { mutableStateOf(false) }

            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                // While bookState holds null, the name comes from the unknown_book string instead.
                // Either way the name is the format argument of book_marks, so the header always
                // shows that text with a name filled in.
                val book = bookState.value
                val bookName = book?.bookName ?: stringResource(R.string.unknown_book)
                val bookMarksTitle = stringResource(R.string.book_marks, bookName)

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the title all the width left after the two icon buttons.
                    // This keeps the buttons at the end of the row however long the book name is.
                    Text(
                        text = bookMarksTitle,
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 10.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Remembered at this point in the row, so it survives recomposition. It starts
                    // closed, and the button below only ever sets it to true.
                    val isBookMenuOpened = remember { mutableStateOf(false) }

                    IconButton(
                        onClick = {},
                        content = {
                            Icon(
                                imageVector = Icons.Default.Sort,
                                contentDescription = stringResource(R.string.sort)
                            )
                        }
                    )
                    // This button only opens the menu. PassageEditorMoreMenu closes it by setting
                    // the same state, and toggles dragReorder.
                    IconButton(
                        onClick = { isBookMenuOpened.value = true },
                        content = {
                            PassageEditorMoreMenu(
                                moreMenuExpanded = isBookMenuOpened,
                                viewModel = viewModel,
                                scope = scope,
                                bookState = bookState,
                                context = context,
                                dragReorder = dragReorder
                            )
                        }
                    )
                }

                // The lists are read from their states here, so a new value in either state
                // recomposes this call. dragReorder starts false.
                PassageTitleList(
                    passagesState.value,
                    scope,
                    viewModel,
                    volumesState.value,
                    dragReorder.value,
                    drawerState
                )
            }
        }
    )
}
