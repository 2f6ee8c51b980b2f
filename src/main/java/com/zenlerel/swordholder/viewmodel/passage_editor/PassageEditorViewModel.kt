/*
 * Backs a book's passage editor: it keeps the open passage's text and title as state flows with an
 * undo/redo history, saves each edit, and manages volumes, passages, summaries, clipboard copy,
 * export and AI text actions. Loading goes through switchPassageSuspend, which fills the text,
 * resets the history and recomputes the character count of the rest of the book. Edits go through
 * updateTextValue, which may auto-indent, records history and launches a save. One-shot screen
 * signals and toasts travel on shared flows, and long work runs as tasks listed in _tasks, while
 * many database changes end with updateCurrentPassage so the in-memory passage matches its stored
 * row.
 */
package com.zenlerel.swordholder.viewmodel.passage_editor

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.getSelectedText
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.zenlerel.swordholder.applicationContext
import com.zenlerel.swordholder.aitool.Message
import com.zenlerel.swordholder.aitool.createAiTask
import com.zenlerel.swordholder.data.userDb
import com.zenlerel.swordholder.data.dao.Book
import com.zenlerel.swordholder.data.dao.LongText
import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.data.dao.Volume
import com.zenlerel.swordholder.data.repository.BookRepository
import com.zenlerel.swordholder.data.repository.LongTextRepository
import com.zenlerel.swordholder.data.repository.PassageRepository
import com.zenlerel.swordholder.data.repository.VolumeRepository
import com.zenlerel.swordholder.model.NovelExporter
import com.zenlerel.swordholder.model.NovelInfoHelper
import com.zenlerel.swordholder.model.NovelSummaryHelper
import com.zenlerel.swordholder.model.config.ConfigItem
import com.zenlerel.swordholder.model.prompt.DEFAULT_WRITING_REQUIREMENTS
import com.zenlerel.swordholder.model.textaction.AiAction
import com.zenlerel.swordholder.model.textaction.AiActionType
import com.zenlerel.swordholder.model.textaction.CommentParams
import com.zenlerel.swordholder.model.textaction.GenerateTextParams
import com.zenlerel.swordholder.model.textaction.PromptParams
import com.zenlerel.swordholder.model.textaction.RewriteTextParams
import com.zenlerel.swordholder.model.textaction.TextAction
import com.zenlerel.swordholder.model.textaction.getTextActionList
import com.zenlerel.swordholder.task.AbstractTask
import com.zenlerel.swordholder.task.DirectTask
import com.zenlerel.swordholder.task.NeedPrepareTask
import com.zenlerel.swordholder.task.Task
import com.zenlerel.swordholder.task.combineTasks
import com.zenlerel.swordholder.tools.getStringAfterSelection
import com.zenlerel.swordholder.tools.getStringBeforeSelection
import com.zenlerel.swordholder.tools.getStringLineAtIndex
import com.zenlerel.swordholder.tools.passageFormat
import com.zenlerel.swordholder.viewmodel.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PassageEditorViewModel(intent: Intent? = null) : BaseViewModel(intent) {

    /**
     * One-shot requests to the screen. They are emitted on _uiEvent, a shared flow without replay,
     * so an event emitted while nothing collects is lost rather than delivered later.
     */
    sealed class UiEvent {
        data object FocusEditTitle : UiEvent()
        data object ShowActionBarDialog : UiEvent()
        data object ShowPassageListDialog : UiEvent()
        data object ClosePassageListDialog : UiEvent()
        data object ShowAddVolumeDialog : UiEvent()
        data object ShowSummarizeDialog : UiEvent()
        data object Exit : UiEvent()
        data object OpenAiDialog : UiEvent()
    }

    internal val _uiEvent = MutableSharedFlow<UiEvent>()

    val uiEvent: SharedFlow<UiEvent> = _uiEvent.asSharedFlow()

    internal val _toasts = MutableSharedFlow<String>()

    val toasts: SharedFlow<String> = _toasts.asSharedFlow()

    /**
     * Text plus selection of the editor. Edits should pass through updateTextValue so history and
     * saving follow; undo and redo write here directly, which keeps them out of the history.
     */
    private val _textValue = MutableStateFlow(TextFieldValue())

    private val _passageTitle = MutableStateFlow(TextFieldValue())

    val textValue: StateFlow<TextFieldValue> = _textValue.asStateFlow()

    val editPassageTitle: StateFlow<TextFieldValue> = _passageTitle.asStateFlow()

    /**
     * Null until a passage loads, and again whenever a requested id has no stored row. Text and
     * title saves are built from copies of it, so it is reloaded after database changes to the
     * same row.
     */
    internal val _currentPassage = MutableStateFlow<Passage?>(null)

    val currentPassage: StateFlow<Passage?> = _currentPassage.asStateFlow()

    private val _textActions = MutableStateFlow<List<TextAction>>(emptyList())

    val textActions: StateFlow<List<TextAction>> = _textActions.asStateFlow()

    /**
     * Read from the launching intent; -1 when the extra is missing. Every book-scoped flow and
     * helper below is keyed by it.
     */
    val bookId: Int = getIntExtra("bookId", -1)

    val bookRepository = BookRepository(userDb)

    val passageRepository = PassageRepository(userDb)

    val volumeRepository = VolumeRepository(userDb)

    val longTextRepository = LongTextRepository(userDb)

    /**
     * Started eagerly with null as its first value, so readers see null until the row first
     * arrives.
     */
    val book: StateFlow<Book?> = bookRepository.getBookById(bookId).stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Cold flows: the methods below take a snapshot with first() or firstOrNull() each time they
     * need one.
     */
    val volumes: Flow<List<Volume>> = volumeRepository.getVolumeByBookId(bookId)

    val passages: Flow<List<Passage>> = passageRepository.getPassagesByBookId(bookId)

    /**
     * True for the whole of switchPassageSuspend; changePassage drops requests while it is set.
     */
    private val _passageSwitching = MutableStateFlow(false)

    val passageSwitching: StateFlow<Boolean> = _passageSwitching.asStateFlow()

    /**
     * Seeded with the empty starting value and reset with the newly loaded text on each passage
     * switch.
     */
    private val _history = TextEditHistory(textValue.value)

    /**
     * Sum of charCount over every passage except the open one; -1 until first computed. Adding the
     * live count of the open text to it gives the book total.
     */
    internal var restBookCharCount = -1

    /**
     * A Compose snapshot list, so the UI redraws when tasks come and go; most methods here add a
     * task just before execute and remove it right after.
     */
    internal val _tasks : MutableList<AbstractTask<*, *>> = mutableStateListOf()

    val tasks: List<AbstractTask<*, *>>
        get() = _tasks

    private val _configManager = PassageEditorConfigManager()

    val configItems: StateFlow<List<ConfigItem>> = _configManager.configItem

    fun getUserConfig(key: String, defaultValue: String): Flow<String> {
        return _configManager.getUserConfig(key, defaultValue)
    }

    /**
     * Each call creates a new eagerly started StateFlow in viewModelScope, beginning at the item's
     * default value.
     */
    fun getUserConfig(configItem: ConfigItem): StateFlow<String> {
        return _configManager.getUserConfig(configItem).stateIn(viewModelScope, SharingStarted.Eagerly, configItem.defaultValue)
    }

    /**
     * Write failures are only logged; the caller gets no signal.
     */
    fun setUserConfig(configItem: ConfigItem, value: String) {
        viewModelScope.launch {
            try{
                _configManager.setUserConfig(configItem, value)
            }catch (e: Throwable) {
                Log.e("PassageEditorViewModel", "setUserConfig error: $e")
            }
        }
    }

    init{
        // Undo and redo come first, then the configured actions, then the AI and settings entries.
        // Each of these four executors returns null, so applyTextAction writes no value for them;
        // they change state themselves. The undo and redo entries pass lambdas that read _history,
        // the other two pass constant true.
        val actions = getTextActionList(applicationContext)
        _textActions.value = buildList(actions.size + 2) {
            // 返回一个动作去掉最后一个文本修改记录
            add(TextAction("撤销",
                Icons.AutoMirrored.Filled.Undo,
                { _history.hasHistory() },){undo(); null })
            // 比如你点击撤销一次之后，又希望用回这个文本修改，那就使用重做操作
            add(TextAction("重做",
                Icons.AutoMirrored.Filled.Redo,
                { _history.canRedo() },){redo(); null })
            addAll(actions)
            add(TextAction("AI", Icons.Default.SmartToy, { true }){openAiDialog(); null } )
            add(TextAction("配置", Icons.Default.Settings, { true }){viewModelScope.launch { emitShowActionBarDialog() }; null} )
        }
        switchToLastBrowsePassage()
    }

    /**
     * Uses the stored last-browsed id unless it is missing or -1, then falls back to the first
     * passage of the book's list. A book with no passages loads nothing and _currentPassage stays
     * null.
     */
    private fun switchToLastBrowsePassage() {
        viewModelScope.launch{
            val id = getLastBrowsePassageId().firstOrNull()
            if(id != null && id != -1){
                switchPassage(id)
            }else{
                passages.firstOrNull()?.firstOrNull()?.let {
                    switchPassage(it.passageId)
                }
            }
        }
    }

    /**
     * Leaves out the open passage, whose count changes with every keystroke. Example: other
     * passages of 1200 and 800 give 2000. It reads _currentPassage at call time, so the caller
     * must set that first.
     */
    private suspend fun computeRestBookCharCount(){
        val currentId = _currentPassage.value?.passageId ?: -1
        restBookCharCount = withContext(Dispatchers.IO) {
            passages.first()
                .filter { it.passageId != currentId }
                .sumOf { it.charCount }
        }
    }

    /**
     * A missing passage clears text and title. A passage whose content text is missing gets a new
     * empty text row, and the passage row is relinked to its id before loading. The loaded
     * TextFieldValue keeps the default selection at position 0. The last-browsed id is stored at
     * the end, even when no row was found.
     */
    private suspend fun switchPassageSuspend(passageId: Int) {
        _passageSwitching.value = true
        var passage = passageRepository.getPassageById(passageId).firstOrNull()
        if(passage == null){
            _textValue.value = TextFieldValue()
            _history.resetHistory(_textValue.value)
            _passageTitle.value = TextFieldValue()
        }else{
            var textId = passage.contentId
            var text = longTextRepository.getTextById(textId).firstOrNull()
            if(text == null){
                text = LongText(content = "")
                textId = longTextRepository.insert(text).toInt()
                text = text.copy(textId = textId)
                passage = passage.copy(contentId = text.textId)
                passageRepository.update(passage)
            }
            _textValue.value = TextFieldValue(text.content)
            _history.resetHistory(_textValue.value)
            _passageTitle.value = TextFieldValue(passage.title)
        }
        // Must precede computeRestBookCharCount, which reads it to decide which passage to leave
        // out.
        _currentPassage.value = passage
        computeRestBookCharCount()
        _passageSwitching.value = false
        bookRepository.updateLastBrowsePassageId(bookId, passageId)
    }

    /**
     * Loading runs in its own coroutine, so the caller returns at once; then runs only after
     * loading finishes.
     */
    private fun switchPassage(passageId: Int, then: (()->Unit)? = null) {
        viewModelScope.launch{
            switchPassageSuspend(passageId)
            then?.invoke()
        }
    }

    /**
     * undo and redo return null when there is nothing to step to, leaving the text unchanged.
     */
    fun undo(){
        _history.undo()?.let{
            _textValue.value = it
        }
    }

    fun redo(){
        _history.redo()?.let{
            _textValue.value = it
        }
    }

    fun updateTextValue(inputValue: TextFieldValue) {
        var value = inputValue
        // TextFieldValue equality covers selection and composition too, so a pure cursor move is
        // not skipped and reaches the history.
        if(value == textValue.value){
            return
        }
        // Auto-indent applies only when the change is a single newline typed at the old cursor.
        // The leading whitespace of the line that getStringLineAtIndex returns for the old cursor
        // is inserted at the new cursor, and the cursor moves past it. Example: a two-space indent
        // with the new cursor at 6 gives a string two characters longer and a cursor at 8.
        if(autoIndent.value && isInsertNewLine(textValue.value, value)){
            val selectIndex = textValue.value.selection.start
            val lineText = value.getStringLineAtIndex(selectIndex)
            val indentText = lineText.takeWhile { it.isWhitespace() }
            val nString = value.text.substring(0, value.selection.start) + indentText + value.text.substring(value.selection.start)
            val selection = TextRange(value.selection.start + indentText.length)
            value = TextFieldValue(nString, selection)
        }
        // The indented value, not the raw input, is what is shown, recorded and saved.
        _textValue.value = value
        _history.addHistory(value)
        val text = value.text
        // Counts non-whitespace characters, so "a b\n" counts 2. With no open passage this is null
        // and the edit stays in memory only.
        val passage = _currentPassage.value?.copy(charCount = text.count { !it.isWhitespace() })
        viewModelScope.launch {
            // 保存正文和字数
            if (passage != null) {
                updateTextValueAndCharCount(passage, text)
                // Reload after the save so _currentPassage matches the stored row.
                updateCurrentPassage()
            }
        }
    }

    fun openAiDialog(){
        viewModelScope.launch {
            _uiEvent.emit(UiEvent.OpenAiDialog)
        }
    }

    /**
     * True only if the new text is exactly one character longer and that character is a newline at
     * the old selection start with all else unchanged. Example: old "ab" with cursor 1 and new
     * "a\nb" give length 3 = 2 + 1, newText[1] is '\n', and prefix "a" and suffix "b" match, so
     * true. The else branch covers a cursor at the very end, where no suffix is left to compare.
     */
    private fun isInsertNewLine(oldValue: TextFieldValue, newValue: TextFieldValue): Boolean{
        val oldText = oldValue.text
        val newText = newValue.text
        if(newText.length != oldText.length + 1){
            return false
        }

        val selectIndex = oldValue.selection.start
        if (selectIndex < oldText.length){
            if(newText[selectIndex] == '\n' && newText.substring(0, selectIndex) == oldText.substring(0, selectIndex) && newText.substring(selectIndex + 1) == oldText.substring(selectIndex)){
                return true
            }
        }else{
            if(newText[selectIndex] == '\n' && newText.substring(0, selectIndex) == oldText){
                return true
            }
        }

        return false
    }

    /**
     * The executor receives the current value; a non-null result goes through updateTextValue, so
     * it is indented, recorded and saved like typing. Exceptions are logged and swallowed.
     */
    fun applyTextAction(textAction: TextAction){
        try {
            val string = textAction.executor(textValue.value)
            if (string != null){updateTextValue(string)}
        }catch (e: Throwable){
            Log.e("PassageEditorViewModel", "applyTextAction error: $e")
        }
    }

    // Each setting is one StateFlow, started once, so readers see the stored value as soon as it
    // arrives.
    val showCharCount: StateFlow<Boolean> =
        BooleanConfigFlow(getUserConfig("showCharCount", "true")).stateIn(viewModelScope, SharingStarted.Eagerly, true)

    val showActionBarText: StateFlow<Boolean> =
        BooleanConfigFlow(getUserConfig("showActionBarText", "true")).stateIn(viewModelScope, SharingStarted.Eagerly, true)

    val actionBarAlwaysShow: StateFlow<Boolean> =
        BooleanConfigFlow(getUserConfig("actionBarAlwaysShow", "false")).stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * updateTextValue reads it through .value, so edits made before the stored setting arrives use
     * the default true.
     */
    val autoIndent: StateFlow<Boolean> =
        BooleanConfigFlow(getUserConfig("autoIndent", "true")).stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /**
     * The new order is one above the last listed volume's order, or 0 for the first volume; e.g. a
     * last order of 3 gives 4.
     */
    suspend fun createNewVolumeSuspend(name: String){
        val order = volumes.first().let { if (it.isEmpty()) 0 else it.last().order + 1 }
        val volume = Volume(name = name, order = order, bookId = bookId)
        volumeRepository.insert(volume)
    }

    suspend fun updateVolumeNameSuspend(volumeId: Int, name: String) {
        volumeRepository.getVolumeById(volumeId).firstOrNull()?.let {
            volumeRepository.update(it.copy(name = name))
        }
    }

    /**
     * A new passage joins the last listed volume, or volumeId -1 when the book has no volumes. Its
     * order is the last passage's order plus 10, or 0 in an empty volume; e.g. 20 gives 30. The
     * switch runs in its own coroutine, so this returns before the new passage is loaded, and the
     * new-passage events are emitted only after loading.
     */
    suspend fun createNewPassage(name: String){
        val lastVolumeId = volumes.first().let { if (it.isEmpty()) -1 else it.last().volumeId }
        val lastVolumePassages = getPassagesUnderVolume(lastVolumeId).first()
        val order = lastVolumePassages.let { if (it.isEmpty()) 0 else it.last().order + 10 }
        val passage = Passage(bookId = bookId, title = name, volumeId = lastVolumeId, order = order)
        val id = passageRepository.insert(passage)
        switchPassage(id.toInt()){ viewModelScope.launch { emitNewPassageEvents() } }
    }

    fun getPassagesUnderVolume(volumeId: Int): Flow<List<Passage>>{
        return PassagesUnderVolumeFlow(passages, volumeId)
    }

    private fun getLastBrowsePassageId(): Flow<Int?> {
        return LastBrowsePassageIdFlow(bookRepository.getBookById(bookId))
    }

    /**
     * A request made while a switch is running is dropped, not queued.
     */
    fun changePassage(passageId: Int){
        viewModelScope.launch {
            if(_passageSwitching.value){
                return@launch
            }
            switchPassage(passageId)
        }
    }

    /**
     * The title changes in memory at once; the write is launched afterwards and receives null when
     * no passage is open.
     */
    fun updatePassageTitle(title: TextFieldValue){
        _passageTitle.value = title
        val passage = _currentPassage.value?.copy(title = title.text)
        _currentPassage.value = passage
        viewModelScope.launch {
            updatePassageTitleInTransaction(passage)
        }
    }

    fun changePassageListShown(open: Boolean = true){
        viewModelScope.launch {
            _uiEvent.emit(if(open) UiEvent.ShowPassageListDialog else UiEvent.ClosePassageListDialog)
        }
    }

    fun openNewVolumeDialog(){
        viewModelScope.launch {
            _uiEvent.emit(UiEvent.ShowAddVolumeDialog)
        }
    }

    fun passageListItemSwap(passageIdA: Int, passageIdB: Int){
        viewModelScope.launch {
            passageRepository.swapPassageOrder(passageIdA, passageIdB)
            // Each text save writes the open passage whole, so it must carry the new order.
            updateCurrentPassage()
        }
    }

    /**
     * The top flag is passed straight to the repository; the reload afterwards serves the same
     * purpose as after a swap.
     */
    fun movePassageToAnotherVolume(passageId: Int, volumeId: Int, top: Boolean){
        viewModelScope.launch {
            passageRepository.movePassageToAnotherVolume(passageId, volumeId, top)
            updateCurrentPassage()
        }
    }

    fun swapVolumeOrder(volumeIdA: Int, volumeIdB: Int){
        viewModelScope.launch {
            volumeRepository.swapVolumeOrder(volumeIdA, volumeIdB)
        }
    }

    fun autoChangeVolumePassageName(){
        viewModelScope.launch {
            userDb.withTransaction {
                // 按顺序给卷和章节重新编号，保留原名中编号之后的部分
                renumberVolumesAndPassages()
            }
            // The open passage is reloaded, so its title field shows the new number and the next
            // text save keeps it.
            updateCurrentPassage()
            _currentPassage.value?.let { _passageTitle.value = TextFieldValue(it.title) }
        }
    }

    /**
     * The export task is listed in _tasks synchronously, before the coroutine that hands it to
     * emitExportNovelResult starts.
     */
    fun exportNovel(){
        val exporter = NovelExporter(bookId)
        val exportTask = exporter.createTask()
        _tasks.add(exportTask)
        viewModelScope.launch {
            emitExportNovelResult(exportTask)
        }
    }

    /**
     * Empty text copies nothing and shows no toast.
     */
    fun copyPassage() {
        val text = textValue.value.text
        if (text.isNotEmpty()) {
            val clipboard = applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("text", text)
            clipboard.setPrimaryClip(clip)
            viewModelScope.launch { _toasts.emit("复制成功") }
        }
    }

    fun removeVolume(volumeId: Int) {
        viewModelScope.launch {
            // The volume's passages are read once up front; the task total is their count, 0 for
            // an empty volume. RemoveVolumeTask receives this view model, and the task is listed
            // only while execute runs.
            val passages = passageRepository.getPassagesByBookIdAndVolumeId(bookId, volumeId).firstOrNull() ?: emptyList()
            val task = Task<Unit, Unit>("删除卷", passages.size, taskFunc = RemoveVolumeTask(passages, this@PassageEditorViewModel, volumeId))
                .withContext(Dispatchers.Main)
            _tasks.add(task)
            task.execute(Unit)
            _tasks.remove(task)
        }
    }

    fun removePassage(passageId: Int) {
        viewModelScope.launch {
            removePassageSuspend(passageId)
        }
    }

    internal suspend fun removePassageSuspend(passageId: Int) {
        // The editor moves off the passage before its row is deleted. For the book's only passage
        // the neighbour id is -1, which is passed to switchPassageSuspend all the same.
        if(_currentPassage.value?.passageId == passageId){
            getNearestPassageId(passageId).let { switchPassageSuspend(it) }
        }
        val passage = passageRepository.getPassageById(passageId).firstOrNull()
        if(passage != null){
            // Both linked texts are removed: the content and the summary.
            longTextRepository.deleteById(passage.contentId)
            longTextRepository.deleteById(passage.simpleContentId)
        }
        passageRepository.deleteById(passageId)
        // The book's count, and the rest that later saves add to, lose the deleted characters.
        computeRestBookCharCount()
        // Example: a rest of 2000 and 500 non-whitespace characters in the editor give 2500.
        bookRepository.updateCharCount(bookId, restBookCharCount + _textValue.value.text.count { !it.isWhitespace() })
    }

    /**
     * Picks the following passage in the book's list, or the preceding one when the passage is
     * last. Example: for ids [10, 11, 12], 10 gives 11, 11 gives 12 and 12 gives 11; a
     * single-entry list gives -1, and an id not in the list gives the first id, or -1 for an empty
     * list.
     */
    private suspend fun getNearestPassageId(passageId: Int): Int {
        val list = passages.firstOrNull()?.map { it.passageId } ?: emptyList()
        val index = list.indexOf(passageId)
        return if(index < 0){
            list.firstOrNull() ?: -1
        }else if(index == list.size - 1 && index > 0){
            list[index-1]
        }else if(index + 1 < list.size){
            list[index+1]
        }else{
            -1
        }
    }

    fun getSummarizedText(passage: Passage): Flow<String> {
        return SummarizedTextFlow(longTextRepository.getTextById(passage.simpleContentId))
    }

    fun getSummarizedText(volume: Volume): Flow<String> {
        return SummarizedTextFlow(longTextRepository.getTextById(volume.summaryId))
    }

    fun saveSummarizedText(volume: Volume, text: String) {
        viewModelScope.launch {
            saveSummarizedTextSuspend(volume, text)
        }
    }

    fun saveSummarizedText(passage: Passage, text: String) {
        viewModelScope.launch {
            saveSummarizedTextSuspend(passage, text)
        }
    }

    /**
     * A simpleContentId of -1 means no summary text exists yet. One is inserted and the stored
     * passage is relinked to its new id; the open passage is reloaded, so later text saves keep it.
     */
    private suspend fun saveSummarizedTextSuspend(passage: Passage, text: String) {
        if(passage.simpleContentId != -1) {
            longTextRepository.update(LongText(passage.simpleContentId, text))
        }else{
            val longText = LongText(content = text)
            val id = longTextRepository.insert(longText)
            // The stored row is read again rather than reusing the argument, so only
            // simpleContentId changes and fields saved since the argument was taken are kept.
            passageRepository.getPassageById(passage.passageId).firstOrNull()?.let {
                passageRepository.update(it.copy(simpleContentId = id.toInt()))
            }
            updateCurrentPassage()
        }
    }

    /**
     * Unlike the passage version, the relink writes the given Volume object itself, not a freshly
     * read row.
     */
    private suspend fun saveSummarizedTextSuspend(volume: Volume, text: String) {
        if(volume.summaryId != -1) {
            longTextRepository.update(LongText(volume.summaryId, text))
        }else{
            val longText = LongText(content = text)
            val id = longTextRepository.insert(longText)
            volumeRepository.update(volume.copy(summaryId = id.toInt()))
        }
    }

    fun showSummarizeDialog() {
        viewModelScope.launch {
            _uiEvent.emit(UiEvent.ShowSummarizeDialog)
        }
    }

    suspend fun getNonSummaryPassagesBefore(): List<Passage> {
        val novelSummaryHelper = NovelSummaryHelper(bookId)
        // With no open passage, -1 is passed to the helper as is.
        val currentPassageId = _currentPassage.value?.passageId ?: -1
        return novelSummaryHelper.getNonSummaryPassagesBefore(currentPassageId)
    }

    fun setVolumeUseSummary(volume: Volume, useSummary: Boolean) {
        viewModelScope.launch {
            volumeRepository.update(volume.copy(summaryUse = useSummary))
        }
    }

    /**
     * Gathers what must be summarized before this volume can be: passages ahead of its first
     * passage that the helper reports as unsummarized, then its own passages whose summary is
     * blank. An empty volume returns an empty list.
     */
    suspend fun getNonSummaryPassagesNeed(volume: Volume): List<Passage> {
        val novelSummaryHelper = NovelSummaryHelper(bookId)
        val novelInfoHelper = NovelInfoHelper(bookId)

        val list = mutableListOf<Passage>()
        val passages = passageRepository.getPassagesByBookIdAndVolumeId(bookId, volume.volumeId).firstOrNull() ?: emptyList()
        val firstPassage = passages.firstOrNull() ?: return emptyList()
        val passagesBefore = novelSummaryHelper.getNonSummaryPassagesBefore(firstPassage.passageId)
        list.addAll(passagesBefore)
        passages.filter { novelInfoHelper.getPassageSummary(it.passageId).isBlank() }.let{ list.addAll(it) }
        return list
    }

    fun summaryCurrentPassage(){
        val novelSummaryHelper = NovelSummaryHelper(bookId)
        val novelInfoHelper = NovelInfoHelper(bookId)
        // Does nothing without an open passage. The generation and saving steps run as one task
        // labelled with the title; its result is not inspected here, so a failure shows no toast.
        val passage = _currentPassage.value ?: return
        val task = (novelSummaryHelper.createGenerateSummaryTask(passage.passageId, novelInfoHelper))
            .combineTask("摘要 ${passage.title}", SaveCurrentPassageSummaryTask(novelInfoHelper, passage, this))
        viewModelScope.launch {
            _tasks.add(task)
            task.execute(Unit)
            _tasks.remove(task)
        }
    }

    /**
     * Returns the summary, or an empty string when the task fails (with a toast) or succeeds with
     * null.
     */
    suspend fun summaryVolumeSuspend(volume: Volume): String{
        val novelSummaryHelper = NovelSummaryHelper(bookId)
        val novelInfoHelper = NovelInfoHelper(bookId)
        val task = novelSummaryHelper.createSummaryVolumeTask(volume.volumeId, novelInfoHelper)
        _tasks.add(task)
        val result = task.execute(Unit)
        _tasks.remove(task)
        return if(result.isSuccess){
            result.getOrNull() ?: ""
        }else{
            _toasts.emit("生成摘要失败：${result.exceptionOrNull()?.message ?: ""}")
            ""
        }
    }

    /**
     * Each passage gets its own generate-then-save chain, and all chains run as one combined task;
     * a failure shows one toast for the whole run.
     */
    suspend fun summaryPassagesSuspend(passages: List<Passage>) {
        val novelSummaryHelper = NovelSummaryHelper(bookId)
        val novelInfoHelper = NovelInfoHelper(bookId)
        val tasks = passages.map { passage ->
            novelSummaryHelper.createGenerateSummaryTask(passage.passageId, novelInfoHelper)
                .combineTask("摘要 ${passage.title}", SavePassageSummaryTask(novelInfoHelper, passage, this))
        }
        val task = combineTasks("生成摘要", tasks)
        _tasks.add(task)
        val result = task.execute(Unit)
        if(result.isFailure){
            _toasts.emit("生成摘要失败：${result.exceptionOrNull()?.message ?: ""}")
        }
        _tasks.remove(task)
    }

    /**
     * The passage list is built inside the prepare step, so it reflects the state when the task
     * runs, not when this is called. With withCurrent, the open passage is summarized after the
     * earlier unsummarized ones.
     */
    fun summaryPassages(withCurrent: Boolean = true) {
        val task = NeedPrepareTask<Unit, Unit>("生成摘要", prepareTask = Task<Unit, AbstractTask<Unit, Unit>>("准备生成") {
            val novelSummaryHelper = NovelSummaryHelper(bookId)
            val novelInfoHelper = NovelInfoHelper(bookId)
            val currentPassageId = _currentPassage.value?.passageId ?: -1
            val passagesBefore = novelSummaryHelper.getNonSummaryPassagesBefore(currentPassageId)
            val summaryList = mutableListOf<Passage>()
            summaryList.addAll(passagesBefore)
            if (withCurrent) {
                _currentPassage.value?.let { summaryList.add(it) }
            }
            val tasks = summaryList.map { passage ->
                novelSummaryHelper.createGenerateSummaryTask(passage.passageId, novelInfoHelper)
                    .combineTask(taskFunc = SavePassageSummaryTask(novelInfoHelper, passage, this@PassageEditorViewModel))
            }
            combineTasks("生成摘要", tasks)
        })
        viewModelScope.launch {
            _tasks.add(task)
            val result = task.execute(Unit)
            if(result.isFailure){
                _toasts.emit("生成摘要失败：${result.exceptionOrNull()?.message ?: ""}")
            }
            _tasks.remove(task)
        }
    }

    /**
     * Replaces the in-memory passage with its stored row; if the row is gone, it becomes null.
     */
    internal suspend fun updateCurrentPassage(){
        _currentPassage.value?.let {
            _currentPassage.value = passageRepository.getPassageById(it.passageId).firstOrNull()
        }
    }

    /**
     * Returns the open passage's row in the passage list, where each volume's header row precedes
     * its passages; passages without a volume are counted within their own list only. Example:
     * volume A with 3 passages, then B, open passage second in B: 3 + 1 for A, plus index 1, plus
     * 1 for B's header gives 6. Returns -1 when no passage is open or it is not found.
     */
    suspend fun computeCurrentPassageIndexInList(): Int{
        val passage = _currentPassage.value ?: return -1
        if(passage.volumeId == -1){
            val passageList = passageRepository.getPassagesByBookIdAndVolumeId(bookId, -1).firstOrNull() ?: emptyList()
            passageList.forEachIndexed { index, p ->
                if(p.passageId == passage.passageId){
                    return index
                }
            }
            return -1
        }else{
            val currentVolume = volumeRepository.getVolumeById(passage.volumeId).firstOrNull() ?: return -1
            val passageList = passageRepository.getPassagesByBookIdAndVolumeId(bookId, currentVolume.volumeId).firstOrNull()
            val index = passageList?.indexOfFirst { it.passageId == passage.passageId } ?: -1
            if(index == -1){
                return -1
            }

            val volumeList = volumes.firstOrNull() ?: emptyList()
            val volumeIndex = volumeList.indexOfFirst { it.volumeId == currentVolume.volumeId }
            // 每个卷本身在列表中也占一行
            var count = 0
            for(i in 0 until volumeIndex){
                val v = volumeList[i]
                val ps = passageRepository.getPassagesByBookIdAndVolumeId(bookId, v.volumeId).firstOrNull() ?: emptyList()
                count += ps.size + 1
            }
            count += index
            count += 1
            return count
        }
    }

    /**
     * Replaces the selection with the formatted result and selects what was inserted. Example: 4
     * characters before the selection and a 10-character result give the selection 4 to 14. Going
     * through updateTextValue records and saves the change.
     */
    fun aiActionResultHandle(result: String) {
        val s = textValue.value.getStringBeforeSelection()
        val e = textValue.value.getStringAfterSelection()
        val r = result.passageFormat()
        val text = s + r + e
        val selection = TextRange(s.length, s.length + r.length)
        updateTextValue(TextFieldValue(text, selection))
    }

    /**
     * The prompt is built in the prepare step, so it uses the text and selection at run time.
     * Every branch reads params[0], so params must hold at least one entry. Each branch sends the
     * novel info and the summaries from getPreviousChapterSummaries called with 3; generate adds
     * the text around the selection, rewrite also the selected text, and comment the whole text
     * with the selection.
     */
    suspend fun runAiActionSuspend(action: AiAction, params: Array<String>): String{
        val task = NeedPrepareTask<Unit, String>("AI操作", prepareTask = Task<Unit, AbstractTask<Unit, String>>("准备AI操作") {
            val novelInfoHelper = NovelInfoHelper(bookId)
            val promptParams: PromptParams = when (action.type) {
                AiActionType.GENERATE_TEXT -> {
                    val novelInfo = novelInfoHelper.getNovelInfo()
                    val summaries = novelInfoHelper.getPreviousChapterSummaries(_currentPassage.value?.passageId ?: -1, 3, bookId)
                    GenerateTextParams(novelInfo, summaries, _textValue.value.getStringBeforeSelection(),
                        DEFAULT_WRITING_REQUIREMENTS, params[0], _textValue.value.getStringAfterSelection())
                }
                AiActionType.REWRITE_TEXT -> {
                    val novelInfo = novelInfoHelper.getNovelInfo()
                    val summaries = novelInfoHelper.getPreviousChapterSummaries(_currentPassage.value?.passageId ?: -1, 3, bookId)
                    RewriteTextParams(novelInfo, summaries, _textValue.value.getStringBeforeSelection(), params[0],
                        _textValue.value.getSelectedText().toString(), _textValue.value.getStringAfterSelection())
                }
                AiActionType.COMMENT -> {
                    val novelInfo = novelInfoHelper.getNovelInfo()
                    val summaries = novelInfoHelper.getPreviousChapterSummaries(_currentPassage.value?.passageId ?: -1, 3, bookId)
                    CommentParams(novelInfo, summaries, _textValue.value.text,
                        _textValue.value.getSelectedText().toString(), params[0])
                }
            }
            // The messages become a direct task whose output feeds the model call; only the
            // reply's content string is kept.
            val messages = action.prompt.toMessageList(promptParams.toMap())
            val messageTask = DirectTask<Unit, List<Message>>("AI操作", obj = messages)
            val aiTask = createAiTask("AI操作")
            messageTask.combineTask("调用大模型", aiTask).convert { message -> message.content }
        })
        _tasks.add(task)
        val result = task.execute(Unit)
        _tasks.remove(task)
        // Returns an empty string both on failure, with a toast, and on a null success.
        return if(result.isSuccess){
            result.getOrNull() ?: ""
        }else{
            _toasts.emit("AI操作失败：${result.exceptionOrNull()?.message ?: ""}")
            ""
        }
    }

}
