/*
 * Builds the main screen: a horizontal pager with one page per tab from MainScreenViewModel, above
 * a 50dp bottom bar of icon-and-title buttons. The view model's tabs and currentTab flows drive
 * both parts. The pager starts at the current tab's position, and both a settled page and a bar
 * click write the chosen tab back through setCurrentTab. Each page's content is chosen by tab id,
 * using view models created once at this level.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenlerel.swordholder.SwordHolderApplication
import com.zenlerel.swordholder.ui.theme.SwordHolderTheme
import com.zenlerel.swordholder.viewmodel.ChatScreenViewModel
import com.zenlerel.swordholder.viewmodel.MainScreenViewModel
import com.zenlerel.swordholder.viewmodel.WorksViewModel
import kotlinx.coroutines.launch

@Composable
fun MainScreen(modifier: Modifier = Modifier, model: MainScreenViewModel = viewModel()) {
    val tabs by model.tabs.collectAsStateWithLifecycle()
    val currentTab by model.currentTab.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // indexOfFirst gives -1 when currentTab's id is not in tabs, and the next line maps that to
    // page 0. Example: ids [0, 1, 2] with current id 5 give -1, so the pager opens on page 0.
    val index = tabs.indexOfFirst { it.id == currentTab.id }
    val finalIndex = if(index < 0) { 0 } else index
    // initialPage is read only when the pager state is first remembered, while the pageCount
    // lambda reads tabs.size on each call and so follows an updated list.
    val pagerState = rememberPagerState(
        initialPage = finalIndex, pageCount = { tabs.size })
    // Runs on first composition and again whenever currentPage changes, recording that page's tab.
    // Tabs must be non-empty here, because tabs[0] on an empty list throws.
    LaunchedEffect(pagerState.currentPage) {
        model.setCurrentTab(tabs[pagerState.currentPage])
    }

    // 在MainScreen中创建对应Tab页的ViewModel，并传给各Tab页
    var worksViewModel: WorksViewModel = viewModel()
    // These are created in MainScreen's scope, so each page gets the same instance even after the
    // pager disposes and recomposes it.
    var chatScreenViewModel: ChatScreenViewModel = viewModel()

    Column(modifier = modifier) {
        // A zero height plus weight 1 makes the box fill whatever column height the bar leaves.
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(0.dp)
            .weight(1f),
            contentAlignment = Alignment.TopStart) {
            // With two extra pages kept on each side, three tabs all stay composed. Keying by tab
            // id ties page state to the tab rather than its position.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                beyondViewportPageCount = 2,
                key = { page ->
                    tabs[page].id
                }) { page ->
                key(tabs[page].id) {
                    // Any id other than 0, 1 or 2 renders an empty page.
                    when (tabs[page].id) {
                        0 -> { WorksScreen(modifier = Modifier.fillMaxSize(),
                            viewModel = worksViewModel
                        ) }
                        1 -> {
                            ChatScreen(modifier = Modifier.fillMaxSize(),
                                    model = chatScreenViewModel
                            )
                        }
                        2 -> { MeScreen(modifier = Modifier.fillMaxSize()) }
                    }
                }
            }
        }
        Row(modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            // This index shadows the outer one and equals the pager page for the tab.
            tabs.forEachIndexed { index, tab ->
                val isSelectedTab = tab.id == currentTab.id
                Column(
                    modifier = Modifier
                        .clickable(enabled = !isSelectedTab) {
                            model.setCurrentTab(tab)
                            // The bar highlight updates at once. While the pager animates,
                            // currentPage can pass intermediate pages, and the effect above sets
                            // those tabs briefly.
                            scope.launch { pagerState.animateScrollToPage(index) }
                        }
                        .weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    val color = if (isSelectedTab) { MaterialTheme.colorScheme.primary }
                    else { MaterialTheme.colorScheme.onSurface }
                    Icon(imageVector = tab.icon,
                        contentDescription = null, tint = color)
                    Text(text = tab.title, color = color)
                }
            }
        }
    }
}

@Preview
@Composable
fun MainScreenPreview() {
    val context = LocalContext.current
    // Set before MainScreen composes and creates its view models.
    SwordHolderApplication.previewContext = context
    SwordHolderTheme {
        MainScreen()
    }
}
