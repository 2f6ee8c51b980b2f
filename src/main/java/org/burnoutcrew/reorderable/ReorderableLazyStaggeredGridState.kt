/*
 * Lets ReorderableState work over a LazyStaggeredGridState. The move, drag-over, drag-end and
 * cancel-animation settings pass straight to the base class, and this class answers its layout
 * questions. Item edges come from each item's layout offset and size, visible items and viewport
 * bounds come from the grid's current layoutInfo, and scrolling is handed to the grid state.
 */
package org.burnoutcrew.reorderable

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemInfo
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import kotlinx.coroutines.CoroutineScope

class ReorderableLazyStaggeredGridState(
    val gridState: LazyStaggeredGridState,
    scope: CoroutineScope,
    maxScrollPerFrame: Float,
    onMove: (ItemPosition, ItemPosition) -> Unit,
    canDragOver: ((draggedOver: ItemPosition, dragging: ItemPosition) -> Boolean)? = null,
    onDragEnd: ((startedPosition: Int, currentPosition: Int) -> Unit)? = null,
    dragCancelledAnimation: DragCancelledAnimation = SpringDragCancelledAnimation(),
    val orientation: Orientation
) : ReorderableState<LazyStaggeredGridItemInfo>(
    scope,
    maxScrollPerFrame,
    onMove,
    canDragOver,
    onDragEnd,
    dragCancelledAnimation
) {

    /**
     * Only Orientation.Vertical counts as vertical scrolling; any other orientation is treated as
     * horizontal.
     */
    override val isVerticalScroll: Boolean
        get() = orientation == Orientation.Vertical

    override val LazyStaggeredGridItemInfo.left: Int
        get() = offset.x

    /**
     * Edges are in pixels from the item's offset, so an item at x 100 with width 50 spans 100 to
     * 150.
     */
    override val LazyStaggeredGridItemInfo.right: Int
        get() = offset.x + size.width

    override val LazyStaggeredGridItemInfo.top: Int
        get() = offset.y

    override val LazyStaggeredGridItemInfo.bottom: Int
        get() = offset.y + size.height

    override val LazyStaggeredGridItemInfo.width: Int
        get() = size.width

    override val LazyStaggeredGridItemInfo.height: Int
        get() = size.height

    override val LazyStaggeredGridItemInfo.itemIndex: Int
        get() = index

    override val LazyStaggeredGridItemInfo.itemKey: Any
        get() = key

    /**
     * Read again on each access, so the values always match the grid's latest layout pass.
     */
    override val visibleItemsInfo: List<LazyStaggeredGridItemInfo>
        get() = gridState.layoutInfo.visibleItemsInfo

    override val viewportStartOffset: Int
        get() = gridState.layoutInfo.viewportStartOffset

    override val viewportEndOffset: Int
        get() = gridState.layoutInfo.viewportEndOffset

    override val firstVisibleItemIndex: Int
        get() = gridState.firstVisibleItemIndex

    override val firstVisibleItemScrollOffset: Int
        get() = gridState.firstVisibleItemScrollOffset

    override suspend fun scrollToItem(index: Int, offset: Int) {
        gridState.scrollToItem(index, offset)
    }
}
