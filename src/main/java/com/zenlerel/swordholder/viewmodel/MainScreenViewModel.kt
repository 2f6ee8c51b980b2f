/*
 * Keeps the three main-screen tabs and the selected tab as read-only StateFlows for the UI to
 * collect. setCurrentTab is the only way to change the selection.
 */
package com.zenlerel.swordholder.viewmodel

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.LocalLibrary
import androidx.compose.material.icons.filled.Person
import com.zenlerel.swordholder.R
import com.zenlerel.swordholder.applicationContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainScreenViewModel : BaseViewModel() {

    /**
     * Titles are read from the application context once, when the view model is created, so a
     * later locale change keeps the old titles.
     */
    val tabWorks = Tab(
        id = 0,
        title = applicationContext.getString(R.string.works),
        icon = Icons.Default.LocalLibrary
    )

    val tabChat = Tab(
        id = 1,
        title = applicationContext.getString(R.string.chat),
        icon = Icons.AutoMirrored.Default.Chat
    )

    val tabMe = Tab(
        id = 2,
        title = applicationContext.getString(R.string.me),
        icon = Icons.Default.Person
    )

    private var _tabs = MutableStateFlow(listOf(tabWorks, tabChat, tabMe))
    val tabs: StateFlow<List<Tab>> = _tabs.asStateFlow()

    private var _currentTab = MutableStateFlow(tabWorks)
    val currentTab: StateFlow<Tab> = _currentTab.asStateFlow()

    fun setCurrentTab(tab: Tab) {
        // The new tab is not checked against tabs; it simply replaces the selection.
        _currentTab.value = tab
    }
}
