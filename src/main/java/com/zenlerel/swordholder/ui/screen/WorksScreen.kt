/*
 * Builds the Compose screen that lists works, along with dialogs for creating a work, editing one
 * and showing task progress. The filter type and the book list are collected from WorksViewModel
 * as lifecycle-aware state. The book list starts as null, so the screen can tell "still loading"
 * apart from "no results". Choosing a filter, confirming a dialog or picking a text file all call
 * back into the view model, and each dialog keeps its own text fields in remembered state until
 * the user confirms. Small private composables supply the labels and icons that the dialogs and
 * the toolbar share.
 */
package com.zenlerel.swordholder.ui.screen

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenlerel.swordholder.R
import com.zenlerel.swordholder.SwordHolderApplication
import com.zenlerel.swordholder.data.dao.Book
import com.zenlerel.swordholder.ui.theme.SwordHolderTheme
import com.zenlerel.swordholder.ui.widget.CardDialog
import com.zenlerel.swordholder.ui.widget.ProgressMode
import com.zenlerel.swordholder.ui.widget.TaskProgressWidget
import com.zenlerel.swordholder.viewmodel.WorksViewModel
import kotlinx.coroutines.launch

/**
 * Lays out a 60dp toolbar, with the filter menu on the left and the search and add buttons on the
 * right, above a body that fills the remaining height. The body shows a spinner, an empty message
 * or the list, and the new-work dialog and the task dialog sit on top of it.
 */
@Composable
fun WorksScreen(modifier: Modifier = Modifier,  viewModel: WorksViewModel = viewModel()) {
    val context = LocalContext.current

    val filterType by viewModel.filterWorksType.collectAsStateWithLifecycle()
    val showNewWorksDialog = remember { mutableStateOf(false) }
    // GetContent passes null when the picker is cancelled, so import runs only for a real Uri. The
    // import is launched in viewModelScope rather than a composition scope, so leaving the screen
    // does not cancel it halfway.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            viewModel.viewModelScope.launch {
                ImportTxtFileAction(viewModel, uri, context).importTxtFile()
            }
        }
    }
    val showFilterOptionsMenu = remember { mutableStateOf(false) }
    val showAddOptionsMenu = remember { mutableStateOf(false) }
    // The initial value of null means nothing has been emitted yet, and the body shows a spinner
    // until the first list arrives.
    val books by viewModel.books.collectAsStateWithLifecycle(null)
    // This label is the toolbar title. ALL reaches the else branch and reads as the "works"
    // string, not the "all" string used inside the menu.
    val filterString = when (filterType) {
        WorksViewModel.WorksType.SINGLE_PASSAGE -> context.getString(R.string.single_passage)
        WorksViewModel.WorksType.BOOK -> context.getString(R.string.books)
        else -> context.getString(R.string.works)
    }
    Column (modifier = modifier) {
        Row(modifier = Modifier
            .fillMaxWidth()
            .height(60.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Clicking this row toggles the menu. The arrow icon flips between up and down on the
            // same flag, and the DropdownMenu is declared inside the row, which makes the row its
            // anchor.
            Row(modifier = Modifier
                .padding(start = 20.dp)
                .clickable { showFilterOptionsMenu.value = !showFilterOptionsMenu.value }
                .wrapContentWidth()
                , verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = filterString, fontSize = 23.sp, color = MaterialTheme.colorScheme.onSurface)
                Icon(imageVector = if (showFilterOptionsMenu.value) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown, contentDescription = null)
                // Dismissing the menu (for example, by tapping outside it) only clears the flag.
                // The filter stays unchanged.
                DropdownMenu(showFilterOptionsMenu.value, { showFilterOptionsMenu.value = false }) {
                    val filterOptions = listOf(
                        Pair(WorksViewModel.WorksType.ALL, R.string.all),
                        Pair(WorksViewModel.WorksType.BOOK, R.string.books),
                        Pair(WorksViewModel.WorksType.SINGLE_PASSAGE, R.string.single_passage)
                    )
                    // Each option marks itself with a tick when it matches the current filter.
                    // Choosing one updates the view model and closes the menu in the same click.
                    filterOptions.forEach { (type, resourceId) ->
                        DropdownMenuItem(
                            text = {  filterItemContent(context, resourceId, type, filterType)},
                            onClick = {
                                viewModel.setFilterWorksType(type)
                                showFilterOptionsMenu.value = false
                            }
                        )
                    }
                }
            }
            // The weighted empty box takes all leftover width, which pushes the search and add
            // buttons to the right edge.
            Box(modifier = Modifier.weight(1f))

            Row(
                               horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                IconButton(onClick = { }) {
                    searchIconContent()
                }
                IconButton(onClick = { showAddOptionsMenu.value = true}) {
                    addIconContent()
                }
                // The add menu opens from the add button and closes through its own dismiss
                // callback.
                DropdownMenu(
                    showAddOptionsMenu.value,
                    { showAddOptionsMenu.value = false })
                {
                    // The menu content receives the file launcher, the context and both flags, so
                    // its items work on the same state that this screen reads.
                    with(WorksMoreMenuContent(launcher, context, showNewWorksDialog, showAddOptionsMenu)) { Content() }
                }
            }
        }

        // weight(1f) gives the body whatever height the 60dp toolbar leaves, so the LazyColumn
        // gets a bounded height to scroll within.
        Box(modifier = Modifier
            .fillMaxWidth()
            .weight(1f), contentAlignment = Alignment.TopStart) {
            // There are three states: null means still loading, an empty list means nothing
            // matched the filter, and anything else is shown as rows.
            if (books == null) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .wrapContentSize(Alignment.Center)
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(48.dp),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            } else if (books!!.isEmpty()) {
                // This when is an expression with no else branch, so it has to name every
                // WorksType. A new filter type therefore needs its own empty message here before
                // the code compiles.
                val emptyMessageId =  when (filterType) {
                    WorksViewModel.WorksType.ALL -> R.string.no_works
                    WorksViewModel.WorksType.BOOK -> R.string.no_works_for_filter_books
                    WorksViewModel.WorksType.SINGLE_PASSAGE -> R.string.no_works_for_filter_single_passage
                }
                Text(
                    text = context.getString(emptyMessageId),
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.onSurface
                )
            } else {
                LazyColumn {
                    val list = books ?: emptyList()
                    // Each row is keyed through a lambda that casts the item to Book and reads
                    // bookId. The list, the view model and the context are passed to
                    // WorksItemContent, which draws the row at the given index.
                    items(list.size, WorksItemKey({ (it as Book).bookId }, list), WorksItemContentType(WorksNullContentType, list)) { index -> WorksItemContent(list, viewModel, context)(this, index) }
                }
            }
        }
        // The dialog is composed only while the flag is true. Closing it removes it from
        // composition, so its remembered fields start blank the next time it opens.
        if (showNewWorksDialog.value) {
            NewWorksDialog(onDismissRequest = {
                showNewWorksDialog.value = false
            }, viewModel = viewModel)
        }
    }

    // TaskDialog is called on every composition of this screen and draws nothing while the view
    // model has no tasks.
    TaskDialog(viewModel)
}

/**
 * Shows one percentage progress widget per task in viewModel.tasks. The dismiss callback is empty,
 * so dismiss requests are ignored and the dialog goes away only once the task list is empty again.
 */
@Composable
fun TaskDialog(viewModel: WorksViewModel) {
    if (viewModel.tasks.isEmpty()) {
        return
    }
    CardDialog(onDismissRequest = { }) {
        Column {
            viewModel.tasks.forEach {
                TaskProgressWidget(mode = ProgressMode.Percentage, task = it)
            }
        }
    }
}


/**
 * Edits the name and description of an existing book. The text fields are remembered with the
 * book's current values as keys, so if bookName changes from "A" to "B" while the dialog is
 * showing, the title field resets to "B".
 */
@Composable
fun ModifyWorksDialog(modifier: Modifier = Modifier, book: Book, onDismissRequest: () -> Unit = {}, viewModel: WorksViewModel) {
    val context = LocalContext.current
    var title by remember(book.bookName) { mutableStateOf(book.bookName) }
    var description by remember(book.bookDescription) { mutableStateOf(book.bookDescription) }
    var showTitleEmptyError by remember { mutableStateOf(false) }
    CardDialog(onDismissRequest = onDismissRequest) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text(
                text = stringResource(R.string.modify_this_book_info),
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(bottom = 16.dp)
            )

            OutlinedTextField(
                value = title,
                onValueChange = {
                    title = it
                    if (showTitleEmptyError && it.isNotEmpty()) {
                        showTitleEmptyError = false
                    }
                },
                label = { titleLabel(context) },
                singleLine = true,
                isError = showTitleEmptyError,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp)
            )
            // The required-title message appears only after a confirm press with an empty title,
            // not while the field is merely blank.
            if (showTitleEmptyError) {
                Text(text = context.getString(R.string.title_required),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(start = 16.dp))
            }

            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                label = { descriptionLabel(context) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismissRequest, modifier = Modifier.padding(end = 8.dp)) {
                    cancelButtonLabel(context)
                }
                // Only an exactly empty title is rejected: "  " passes the check. A rejected press
                // shows the error and leaves the dialog open. Otherwise the book is copied with
                // the new name and description, passed to updateBook, and the dialog is closed.
                Button(onClick = {
                    if (title.isEmpty()) {
                        showTitleEmptyError = true
                        return@Button
                    }
                    viewModel.updateBook(book.copy(bookName = title, bookDescription = description))
                    onDismissRequest()
                }) {
                    confirmButtonLabel()
                }
            }
        }
    }
}

/**
 * Collects a title, a single-passage flag and a description for a new work. These values are
 * remembered without keys, so they last only while the dialog stays in composition.
 */
@Composable
fun NewWorksDialog(modifier: Modifier = Modifier, onDismissRequest: () -> Unit = {}, viewModel: WorksViewModel) {
    val context = LocalContext.current
    var title by remember { mutableStateOf("") }
    var isSinglePassage by remember { mutableStateOf(false) }
    var description by remember { mutableStateOf("") }
    var showTitleEmptyError by remember { mutableStateOf(false) }
    CardDialog(onDismissRequest = onDismissRequest) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text(
                text = context.getString(R.string.create_new_work),
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(bottom = 16.dp)
            )

            OutlinedTextField(
                value = title,
                onValueChange = {
                    title = it
                    if (showTitleEmptyError && it.isNotEmpty()) {
                        showTitleEmptyError = false
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                label = { titleLabel(context) },
                singleLine = true,
                isError = showTitleEmptyError,
            )
            if (showTitleEmptyError) {
                Text(text = context.getString(R.string.title_required),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(start = 16.dp))
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = isSinglePassage,
                    onCheckedChange = { isSinglePassage = it }
                )
                // Tapping the label also toggles the flag, so the whole row acts like the
                // checkbox.
                Text(
                    text = context.getString(R.string.is_single_passage),
                    modifier = Modifier
                        .clickable { isSinglePassage = !isSinglePassage }
                )
            }
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp),
                label = { descriptionLabel(context) }
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(onClick = onDismissRequest, modifier = Modifier.padding(end = 8.dp)) {
                    cancelButtonLabel(context)
                }
                // Validation matches the modify dialog: an empty title shows the error and returns
                // early. Otherwise the three values go to createNewBook and the dialog closes.
                Button(
                    onClick = {
                        if (title.isEmpty()) {
                            showTitleEmptyError = true
                            return@Button
                        }
                        viewModel.createNewBook(title, description, isSinglePassage)
                        onDismissRequest()
                    }
                ) {
                    createButtonLabel(context)
                }
            }
        }
    }
}

/**
 * Stores the preview's LocalContext in SwordHolderApplication.previewContext before composing the
 * themed screen.
 */
@Preview(showBackground = true)
@Composable
fun WorksScreenPreview() {
    SwordHolderApplication.previewContext = LocalContext.current
    SwordHolderTheme {
        worksPreviewContent()
    }

}

/**
 * Adds a space and the tick string to the label of the active option. For example, when the filter
 * is BOOK, the books option reads as the books text, then a space, then the tick text.
 */
@Composable
private fun filterItemContent(context: Context, resourceId: Int, type: WorksViewModel.WorksType, filterType: WorksViewModel.WorksType) {
    // The filter in use is marked with the tick text.
    Text(context.getString(resourceId) + if (type == filterType) " " + context.getString(R.string.tick) else "")
}

/**
 * The icon has no content description, so accessibility services read only the enclosing
 * IconButton.
 */
@Composable
private fun searchIconContent() {
    Icon(imageVector = Icons.Filled.Search, contentDescription = null)
}

@Composable
private fun addIconContent() {
    Icon(imageVector = Icons.Filled.Add, contentDescription = null)
}

/**
 * The title label is shared by the new-work dialog and the modify dialog.
 */
@Composable
private fun titleLabel(context: Context) {
    Text(context.getString(R.string.title))
}

@Composable
private fun descriptionLabel(context: Context) {
    Text(context.getString(R.string.description))
}

/**
 * The cancel label is used by both dialogs. Their cancel buttons call onDismissRequest directly,
 * so nothing typed is saved.
 */
@Composable
private fun cancelButtonLabel(context: Context) {
    Text(context.getString(R.string.cancel))
}

/**
 * This label reads its text with stringResource, while the other labels use context.getString on
 * the context that is passed in.
 */
@Composable
private fun confirmButtonLabel() {
    Text(stringResource(R.string.confirm))
}

@Composable
private fun createButtonLabel(context: Context) {
    Text(context.getString(R.string.create))
}

/**
 * Composes WorksScreen with its default arguments, so the screen gets its view model from
 * viewModel().
 */
@Composable
private fun worksPreviewContent() {
    WorksScreen()
}
