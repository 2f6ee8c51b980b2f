/*
 * Draws a vertical more-options icon followed by a dropdown menu whose visibility is read from
 * moreMenuExpanded. This code only ever sets that flag to false, so opening the menu depends on
 * the caller setting it to true. Each item either calls into the view model or flips dragReorder,
 * which the caller owns, and then closes the menu. Four of the items appear only for books that
 * are not a single passage, while export is always listed.
 */
package com.zenlerel.swordholder.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.zenlerel.swordholder.R
import com.zenlerel.swordholder.data.dao.Book
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun PassageEditorMoreMenu(
    moreMenuExpanded: MutableState<Boolean>,
    scope: CoroutineScope,
    viewModel: PassageEditorViewModel,
    context: Context,
    bookState: State<Book?>,
    dragReorder: MutableState<Boolean>,
) {
    Icon(
        Icons.Default.MoreVert,
        contentDescription = stringResource(R.string.more),
        tint = MaterialTheme.colorScheme.onBackground,
    )
    DropdownMenu(
        expanded = moreMenuExpanded.value,
        onDismissRequest = { moreMenuExpanded.value = false }
    ) {
        // A null book makes book?.singlePassage evaluate to null, and null != true is true, so the
        // volume and passage items are also shown while no book is loaded.
        val book = bookState.value
        // Volume and passage actions only apply to books that are not a single passage
        if (book?.singlePassage != true) {


            DropdownMenuItem(
                text = {
                    Row {
                        // The icon is passed a null content description because it is decorative;
                        // the text label next to it carries the meaning.
                        Icon(Icons.Default.ContentPaste, null)
                        Spacer(Modifier.width(4.dp))
                        Text(stringResource(R.string.paste_to_import))
                    }
                },
                onClick = {
                    scope.launch {
                        pasteToImport(viewModel, context)
                    }
                    moreMenuExpanded.value = false
                },
            )
            DropdownMenuItem(
                text = {
                    Row {
                        Icon(Icons.Default.Bookmark, null)
                        Spacer(Modifier.width(4.dp))
                        Text(stringResource(R.string.new_volume))
                    }
                },
                onClick = {
                    viewModel.openNewVolumeDialog()
                    moreMenuExpanded.value = false
                },
            )
            // The label reflects the current toggle state. When dragReorder is true it reads the
            // drag_sort string, a space and the tick string, underlined; when false it is the
            // plain label.
            DropdownMenuItem(
                text = {
                    Text(
                        stringResource(R.string.drag_sort) + if (dragReorder.value) " " + stringResource(R.string.tick) else "",
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold, textDecoration = if (dragReorder.value) TextDecoration.Underline else null)
                    )
                },
                onClick = {
                    dragReorder.value = !dragReorder.value
                    moreMenuExpanded.value = false
                },
            )
            DropdownMenuItem(
                text = {
                    Text(stringResource(R.string.auto_fix_volume_passage_sort))
                },
                onClick = {
                    viewModel.autoChangeVolumePassageName()
                    moreMenuExpanded.value = false
                },
            )

        }
        // This item sits outside the singlePassage check, so single-passage books can still be
        // exported.
        DropdownMenuItem(
            text = {
                Row {
                    Icon(Icons.Default.FileOpen, null)
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.export_book))
                }
            },
            onClick = {
                viewModel.exportNovel()
                moreMenuExpanded.value = false
            },
        )
    }
}
