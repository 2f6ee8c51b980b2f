package com.zenlerel.swordholder.ui.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenlerel.swordholder.R
import com.zenlerel.swordholder.model.config.ConfigItem
import com.zenlerel.swordholder.model.textaction.AiAction
import com.zenlerel.swordholder.model.textaction.AiActionType
import com.zenlerel.swordholder.model.textaction.getAiActionList
import com.zenlerel.swordholder.ui.item.ConfigItemWidget
import com.zenlerel.swordholder.ui.widget.CardDialog
import com.zenlerel.swordholder.ui.widget.ChooseDialog
import com.zenlerel.swordholder.ui.widget.EnsureDialog
import com.zenlerel.swordholder.ui.widget.TaskProgressWidget
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel
import dev.jeziellago.compose.markdowntext.MarkdownText
import kotlinx.coroutines.launch

/**
 * The passage editor: a drawer with the book's volumes and passages around the editing content,
 * plus the dialogs the view model asks for (settings, new volume, AI, summaries), AI results to
 * confirm or read, and the progress of running tasks.
 */
@Composable
fun PassageEditorScreen(
    modifier: Modifier = Modifier,
    passageEditorViewModel: PassageEditorViewModel,
) {
    val viewModel = passageEditorViewModel
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)

    val bookState = viewModel.book.collectAsStateWithLifecycle()
    val passagesState = viewModel.passages.collectAsStateWithLifecycle(emptyList())
    val volumesState = viewModel.volumes.collectAsStateWithLifecycle(emptyList())
    val currentPassage by viewModel.currentPassage.collectAsStateWithLifecycle()
    val passageSwitching by viewModel.passageSwitching.collectAsStateWithLifecycle()

    val showActionBarDialog = remember { mutableStateOf(false) }
    val showAddVolumeDialog = remember { mutableStateOf(false) }
    val openAiDialog = remember { mutableStateOf(false) }
    val showSummarizeDialog = remember { mutableStateOf(false) }
    // The AI action picked in the AI dialog, waiting for the user's instruction.
    val chosenAiAction = remember { mutableStateOf<AiAction?>(null) }
    val ensureTitle = remember { mutableStateOf("") }
    val ensureText = remember { mutableStateOf("") }
    val ensureDialogOpen = remember { mutableStateOf(false) }
    val markdownContent = remember { mutableStateOf("") }
    val markDownDialogOpen = remember { mutableStateOf(false) }

    // Each collector takes the events it knows and ignores the rest.
    LaunchedEffect(viewModel) {
        launch { viewModel.uiEvent.collect(ActionBarDialogEventCollector(context, showActionBarDialog)) }
        launch { viewModel.uiEvent.collect(AddVolumeDialogEventCollector(showAddVolumeDialog)) }
        launch { viewModel.uiEvent.collect(AiDialogEventCollector(openAiDialog)) }
        launch { viewModel.uiEvent.collect(PassageListDialogEventCollector(scope, drawerState)) }
        launch { viewModel.uiEvent.collect(SummarizeDialogCollector(showSummarizeDialog)) }
        launch { viewModel.toasts.collect(ToastEventCollector(context)) }
    }

    ModalNavigationDrawer(
        modifier = modifier,
        drawerState = drawerState,
        drawerContent = {
            PassageEditorDrawerSheet(scope, viewModel, drawerState, bookState, context, passagesState, volumesState)
        },
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            AnimatedVisibility(visible = currentPassage != null, modifier = Modifier.fillMaxSize()) {
                PassageEditorVisibleContent(viewModel)
            }
            // A book without passages offers to create one.
            if (currentPassage == null && !passageSwitching) {
                TextButton(
                    modifier = Modifier.align(Alignment.Center),
                    onClick = { scope.launch { createNewPassageAction(viewModel, context) } },
                ) {
                    Text(stringResource(R.string.default_passage_title))
                }
            }
        }
    }

    if (showActionBarDialog.value) {
        val configItems by viewModel.configItems.collectAsStateWithLifecycle()
        CardDialog(onDismissRequest = { showActionBarDialog.value = false }) {
            Column(modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
                Text("配置", style = MaterialTheme.typography.titleMedium)
                configItems.forEach { item -> PassageEditorConfigItem(viewModel, item) }
            }
        }
    }

    if (showAddVolumeDialog.value) {
        var name by remember { mutableStateOf("") }
        CardDialog(onDismissRequest = { showAddVolumeDialog.value = false }) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(stringResource(R.string.new_volume), style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = { showAddVolumeDialog.value = false }) { Text("取消") }
                    TextButton(
                        enabled = name.isNotBlank(),
                        onClick = {
                            val volumeName = name
                            showAddVolumeDialog.value = false
                            scope.launch { viewModel.createNewVolumeSuspend(volumeName) }
                        },
                    ) { Text("确定") }
                }
            }
        }
    }

    if (openAiDialog.value) {
        ChooseDialog(
            title = "AI",
            choices = remember { getAiActionList() },
            onChoice = { _, action ->
                openAiDialog.value = false
                chosenAiAction.value = action
            },
            onDismiss = { openAiDialog.value = false },
        )
    }

    chosenAiAction.value?.let { action ->
        var prompt by remember(action) { mutableStateOf("") }
        CardDialog(onDismissRequest = { chosenAiAction.value = null }) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(action.name, style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(
                    value = prompt,
                    onValueChange = { prompt = it },
                    label = { Text("要求") },
                    minLines = 3,
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = { chosenAiAction.value = null }) { Text("取消") }
                    TextButton(onClick = {
                        val instruction = prompt
                        chosenAiAction.value = null
                        scope.launch {
                            when (action.type) {
                                AiActionType.GENERATE_TEXT -> runEnsureAction(viewModel, action, instruction, ensureTitle, ensureText, ensureDialogOpen)
                                AiActionType.REWRITE_TEXT -> runPolishAction(viewModel, action, instruction, ensureTitle, ensureText, ensureDialogOpen)
                                AiActionType.COMMENT -> runMarkdownAction(viewModel, action, instruction, markdownContent, markDownDialogOpen)
                            }
                        }
                    }) { Text("确定") }
                }
            }
        }
    }

    if (ensureDialogOpen.value) {
        EnsureDialog("${ensureTitle.value}\n\n${ensureText.value}") { ensure ->
            ensureDialogOpen.value = false
            // A confirmed result replaces the selection, or goes in at the cursor.
            if (ensure) viewModel.aiActionResultHandle(ensureText.value)
        }
    }

    if (markDownDialogOpen.value) {
        CardDialog(onDismissRequest = { markDownDialogOpen.value = false }) {
            Column(modifier = Modifier.padding(16.dp)) {
                Box(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                    MarkdownText(markdown = markdownContent.value)
                }
                TextButton(
                    modifier = Modifier.align(Alignment.End),
                    onClick = { markDownDialogOpen.value = false },
                ) { Text("确定") }
            }
        }
    }

    val summarizePassage = currentPassage
    if (showSummarizeDialog.value && summarizePassage != null) {
        val summary by remember(summarizePassage.simpleContentId) { viewModel.getSummarizedText(summarizePassage) }
            .collectAsStateWithLifecycle("")
        var summaryText by remember(summary) { mutableStateOf(summary) }
        val missingCount by produceState(0, summarizePassage.passageId) {
            value = viewModel.getNonSummaryPassagesBefore().size
        }
        CardDialog(onDismissRequest = { showSummarizeDialog.value = false }) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("摘要 ${summarizePassage.title}", style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(
                    value = summaryText,
                    onValueChange = { summaryText = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 300.dp),
                )
                Text("前文无摘要章节：$missingCount", style = MaterialTheme.typography.bodySmall)
                Row(modifier = Modifier.fillMaxWidth()) {
                    TextButton(onClick = { viewModel.summaryCurrentPassage() }) { Text("生成本章摘要") }
                    TextButton(onClick = { viewModel.summaryPassages() }) { Text("补全前文摘要") }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = { showSummarizeDialog.value = false }) { Text("取消") }
                    TextButton(onClick = {
                        viewModel.saveSummarizedText(summarizePassage, summaryText)
                        showSummarizeDialog.value = false
                    }) { Text("保存") }
                }
            }
        }
    }

    // Running tasks show their progress; the dialog goes away once the last one ends.
    if (viewModel.tasks.isNotEmpty()) {
        CardDialog(onDismissRequest = { }) {
            Column {
                viewModel.tasks.forEach { task ->
                    TaskProgressWidget(task = task)
                }
                Spacer(modifier = Modifier.padding(4.dp))
            }
        }
    }
}

/**
 * One editor setting, showing its stored value and saving each change.
 */
@Composable
private fun PassageEditorConfigItem(viewModel: PassageEditorViewModel, item: ConfigItem) {
    val value by remember(item) { viewModel.getUserConfig(item) }.collectAsStateWithLifecycle()
    ConfigItemWidget(
        configItem = item,
        value = value,
        onValueChange = { configItem, newValue -> viewModel.setUserConfig(configItem, newValue) },
    )
}
