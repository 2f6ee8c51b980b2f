/*
 * Holds the works screen state: the stored books filtered by a user-chosen type, cached
 * description text per book, and operations to create, update, import and delete books. The book
 * list reacts to both the repository flow and the filter flow, so changing the filter re-emits
 * without reloading. Import and delete run as tasks that sit in the observable task list while
 * they execute.
 */
package com.zenlerel.swordholder.viewmodel

import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.viewModelScope
import com.zenlerel.swordholder.data.dao.Book
import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.data.repository.BookRepository
import com.zenlerel.swordholder.data.repository.LongTextRepository
import com.zenlerel.swordholder.data.repository.PassageRepository
import com.zenlerel.swordholder.data.repository.VolumeRepository
import com.zenlerel.swordholder.data.userDb
import com.zenlerel.swordholder.model.NovelImporter
import com.zenlerel.swordholder.task.AbstractTask
import com.zenlerel.swordholder.task.NeedPrepareTask
import com.zenlerel.swordholder.task.Task
import com.zenlerel.swordholder.tools.UriFile
import com.zenlerel.swordholder.tools.numberToChineseForShort
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class WorksViewModel : BaseViewModel() {
    enum class WorksType {
        ALL, BOOK, SINGLE_PASSAGE
    }

    /**
     * Starts at ALL, so books first emits every stored book.
     */
    private val _filterWorksType = MutableStateFlow(WorksType.ALL)

    val filterWorksType = _filterWorksType.asStateFlow()
    val bookRepository = BookRepository(userDb)
    val passageRepository =
        PassageRepository(userDb)
    val volumeRepository =
        VolumeRepository(userDb)
    val longTextRepository =
        LongTextRepository(userDb)


    fun setFilterWorksType(worksType: WorksType) {
        _filterWorksType.value = worksType
    }

    val allBooks = bookRepository.getAllBooks()
    /**
     * A snapshot state list, so Compose recomposes when a task is added or removed; tasks exposes
     * it read-only.
     */
    private val _tasks = mutableStateListOf<AbstractTask<*, *>>()
    val tasks: List<AbstractTask<*, *>>
        get() = _tasks

    /**
     * Re-filters whenever either source emits; with BOOK, a book whose singlePassage is true is
     * dropped.
     */
    val books =
        combine(allBooks, _filterWorksType) { bookList, worksType ->
            bookList.filter {
                when (worksType) {
                    WorksType.ALL -> true
                    WorksType.BOOK -> !it.singlePassage
                    WorksType.SINGLE_PASSAGE -> it.singlePassage
                }
            }
        }

    /**
     * Caches one description flow per bookId, so repeated calls for the same book share a flow
     * instead of starting new collectors.
     */
    private val bookDescriptionFlowMap = LinkedHashMap<Int, StateFlow<String>>()
    private fun generateBookDescription(book: Book): Flow<String> {

        // Single-passage books show only the character count; the passage count is not queried.
        if (book.singlePassage) {//只有一段
            return bookRepository.getBookById(book.bookId).map {
                it?.run { "单章 ${numberToChineseForShort(charCount)}字" } ?: "无内容"
            }
        } else {
            // Re-emits when either the passage count or the stored book changes; zero passages or
            // a missing book gives the empty-content label even if charCount is nonzero.
            return combine(
                passageRepository.getPassageCountByBookId(book.bookId),
                bookRepository.getBookById(book.bookId)
            ) { passageCount, storedBook ->
                storedBook?.run {
                    if (passageCount > 0) "共${passageCount}章 ${numberToChineseForShort(charCount)}字" else "无内容"
                } ?: "无内容"
            }
        }


    }

    /**
     * Synchronized makes getOrPut atomic, so two callers cannot build two flows for one id; the
     * first Book passed for an id decides the branch, and the flow holds "" until its first
     * emission.
     */
    @Synchronized
    fun getBookDescription(book: Book) = bookDescriptionFlowMap.run {
        getOrPut(book.bookId, defaultValue = {
            generateBookDescription(book).stateIn(
                viewModelScope,
                SharingStarted.Lazily,
                ""
            )
        })
    }


    fun createNewBook(bookName: String, bookDescription: String, singlePassage: Boolean) {
        val newBook = Book(
            bookName = bookName,
            bookDescription = bookDescription,
            singlePassage = singlePassage,
        )
        viewModelScope.launch {
            // The generated id is needed before the default passage can reference the book, hence
            // both inserts in one coroutine, in order.
            val bookId = bookRepository.addBook(newBook).toInt()
            if (singlePassage) {
                val defaultPassage = Passage(
                    bookId = bookId,
                    title = bookName,
                )
                passageRepository.insert(defaultPassage)
            }
        }

    }

    fun updateBook(book: Book) {
        viewModelScope.launch {
            bookRepository.updateBook(book)

        }

    }


    /**
     * Suspends the caller for the whole import; the task is listed only while execute runs.
     */
    suspend fun handleTxtFileImport(uri: Uri): Result<Unit> {
        val uriFile = UriFile(uri)
        val importTask = NovelImporter(uriFile).createTask()
        _tasks.add(importTask)
        val result = importTask.execute(Unit)
        _tasks.remove(importTask)
        return result
    }

    fun removeBook(bookId: Int) {
        viewModelScope.launch {
            removeBookSuspend(bookId)
        }
    }

    /**
     * A first task reads the book's passages and volumes, then builds the delete task whose total
     * counts each passage, each volume and the book row; for 3 passages and 1 volume the total is
     * 5 and progress runs 1 to 4, then 5.
     */
    private suspend fun removeBookSuspend(bookId: Int) {
        val createWithInitTask = Task<Unit, AbstractTask<Unit, Unit>>(
            "获取书籍信息"
        ) {
            // firstOrNull takes a single snapshot of each flow, falling back to an empty list.
            val passages = passageRepository.getPassagesByBookId(bookId).firstOrNull() ?: emptyList()
            val volumes = volumeRepository.getVolumeByBookId(bookId).firstOrNull() ?: emptyList()
            Task(
                "删除中",
                passages.size + volumes.size + 1,
            ) {
                var count = 0
                passages.forEach { passage ->
                    longTextRepository.deleteById(passage.contentId)
                    longTextRepository.deleteById(passage.simpleContentId)
                    passageRepository.delete(passage)
                    count++
                    updateProgress(count, passages.size + volumes.size + 1)
                }
                volumes.forEach { volume ->
                    volumeRepository.delete(volume)
                    count++
                    updateProgress(count, passages.size + volumes.size + 1)
                }
                // The book row goes last, after all its children.
                bookRepository.deleteBookById(bookId)
                updateProgress(count + 1, passages.size + volumes.size + 1)
            }
        }
        val task = NeedPrepareTask("删除书籍", prepareTask = createWithInitTask)
        _tasks.add(task)
        task.execute(Unit)
        _tasks.remove(task)
    }

}
