/*
 * Wraps the passage DAO: read methods pass DAO results through unchanged, and write methods
 * suspend. The ordering methods run inside a Room transaction, take the first emission of each
 * flow as a snapshot of the current rows, compute new order values (mostly spaced 10 apart) and
 * write them back with update. movePassage checks its ids, then movePassageInternal picks exactly
 * one helper: moveToEnd, moveToBeginning, insertInMiddle or rearrangePassages. Each transaction
 * logs a failure and rethrows it, so Room rolls back every write made in it.
 */
package com.zenlerel.swordholder.data.repository

import android.util.Log
import androidx.room.withTransaction
import com.zenlerel.swordholder.data.UserDatabase
import com.zenlerel.swordholder.data.dao.Passage
import kotlinx.coroutines.flow.firstOrNull

class PassageRepository(val database: UserDatabase) {
    private val passageDao = database.passageDao()

    fun getPassageById(passageId: Int) = passageDao.getPassageById(passageId)

    fun getPassagesByBookIdAndVolumeId(bookId: Int, volumeId: Int) =
        passageDao.getPassagesByBookIdAndVolumeId(bookId, volumeId)

    fun getPassagesByBookId(bookId: Int) = passageDao.getPassagesByBookId(bookId)

    fun getAllPassages() = passageDao.getAllPassages()

    suspend fun insert(passage: Passage): Long = passageDao.insert(passage)

    suspend fun update(passage: Passage) {
        passageDao.update(passage)
    }

    suspend fun delete(passage: Passage) {
        passageDao.delete(passage)
    }

    suspend fun deleteById(passageId: Int) {
        passageDao.deleteById(passageId)
    }

    suspend fun deleteByBookId(bookId: Int) {
        passageDao.deleteByBookId(bookId)
    }

    fun getPassageCountByBookId(bookId: Int) = passageDao.getPassageCountByBookId(bookId)

    suspend fun movePassageToAnotherVolume(passageId: Int, volumeId: Int, top: Boolean) {
        return database.withTransaction {
            try {
                // A missing passage ends the transaction without any write, as does a passage that
                // is already in the target volume.
                val passage = passageDao.getPassageById(passageId).firstOrNull() ?: return@withTransaction

                // Check if passage is already in the target volume
                if (passage.volumeId == volumeId) return@withTransaction

                // Find the first or last passage in the target volume as a reference
                val reference = if (top) {
                    // Only the passage's own book is searched, so the reference is the first or
                    // last passage of that book within the target volume.
                    passageDao.getFirstPassageByBookIdAndVolumeId(passage.bookId, volumeId).firstOrNull()
                } else {
                    passageDao.getLastPassageByBookIdAndVolumeId(passage.bookId, volumeId).firstOrNull()
                }

                // An empty target gives 0; otherwise the passage lands 10 beyond the reference,
                // e.g. last order 30 gives 40, or first order 0 with top gives -10.
                val newOrder = if(reference == null) {
                    0
                } else if (top) {
                    reference.order -10
                } else {
                    reference.order + 10
                }

                // Only volumeId and order change; bookId stays as it was.
                passageDao.update(passage.copy(
                    volumeId = volumeId,
                    order = newOrder
                ))
            } catch (e: Exception) {
                Log.e("PassageRepository", "movePassageToAnotherVolume error: $e")
                // Rethrowing lets withTransaction roll back and passes the error on to the caller.
                throw e
            }
        }
    }

    /**
     * Swaps the order values of two passages
     */
    suspend fun swapPassageOrder(passageIdA: Int, passageIdB: Int) {
        return database.withTransaction {
            try {
                val passageA = passageDao.getPassageById(passageIdA).firstOrNull()
                val passageB = passageDao.getPassageById(passageIdB).firstOrNull()

                // Missing passages, or passages in different books or volumes, leave everything
                // unchanged.
                if (passageA == null || passageB == null) return@withTransaction

                // Check if they're in the same book and volume
                if (passageA.bookId != passageB.bookId || passageA.volumeId != passageB.volumeId) {
                    return@withTransaction
                }

                // Equal orders cannot be swapped by value, so the whole list for that book and
                // volume is renumbered instead.
                if (passageA.order == passageB.order) {
                    val sublist = passageDao.getPassagesByBookIdAndVolumeId(passageA.bookId, passageA.volumeId).firstOrNull()?.toMutableList() ?: return@withTransaction
                    val indexA = sublist.indexOfFirst { it.passageId == passageIdA }
                    val indexB = sublist.indexOfFirst { it.passageId == passageIdB }

                    if (indexA == -1 || indexB == -1) return@withTransaction

                    // The two trade places in the list; the renumbering below then gives each its
                    // new order.
                    val temp = sublist[indexA]
                    sublist[indexA] = sublist[indexB]
                    sublist[indexB] = temp


                    // Renumbers by list position as index*10+1 and writes only rows whose order
                    // differs; e.g. A and B both at 5 with C at 20, listed A, B, C, become B=1,
                    // A=11, C=21.
                    sublist.forEachIndexed { index, passage ->
                        val newOrder = index * 10 + 1
                        if (passage.order != newOrder) {
                            passageDao.update(passage.copy(order = newOrder))
                        }
                    }

                    return@withTransaction
                }

                // Swap order values
                passageDao.update(passageA.copy(order = passageB.order))
                // Both copies are built from the values read earlier, so this update still uses
                // A's old order; e.g. A=10 and B=20 become A=20 and B=10.
                passageDao.update(passageB.copy(order = passageA.order))
            } catch (e: Exception) {
                Log.e("PassageRepository", "swapPassageOrder error: $e")
                throw e
            }
        }
    }

    /**
     * 将passage移动到afterPassage的位置
     * 如果afterPassage为空，则移动到卷末；如果afterPassage前面没有其他项目，则放到afterPassage之前
     * 如果有空白可以插入的空间，则插入到中间；否则重新排列后续item的order
     */
    suspend fun movePassage(passageId: Int, afterPassageId: Int?) {
        // Moving a passage after itself does nothing, and it returns before any transaction is
        // opened.
        if (afterPassageId == passageId) return

        database.withTransaction {
            try {
                movePassageInternal(passageId, afterPassageId)
            } catch (e: Exception) {
                Log.e("PassageRepository", "movePassageInternal error: $e")
                throw e
            }
        }
    }

    /**
     * Places the passage just before afterPassage, in afterPassage's volume. With no afterPassage,
     * it goes to the end of its own volume. The beginning check runs before the space check, so
     * insertInMiddle always has a previous passage to use.
     */
    private suspend fun movePassageInternal(passageId: Int, afterPassageId: Int?) {
        val passage = getPassageById(passageId).firstOrNull() ?: run {
            Log.e("PassageRepository", "movePassage: passage not found")
            return
        }

        // A null id and an id with no matching row both send the passage to the end.
        val afterPassage = afterPassageId?.let { getPassageById(it).firstOrNull() }

        // Moving to end
        if (afterPassage == null) {
            moveToEnd(passage)
            return
        }

        // Moving to the very beginning
        if (isMovingToBeginning(passage, afterPassage)) {
            moveToBeginning(passage, afterPassage)
            return
        }

        // Check if there's space between passageId and afterPassageId
        if (hasSpaceBetween(passage, afterPassage)) {
            insertInMiddle(passage, afterPassage)
        } else {
            // No space, need to rearrange
            rearrangePassages(passage, afterPassage)
        }
    }

    /**
     * Stays in the passage's current volume; the new order is 10 past the one the DAO returns, or
     * 0 if it returns nothing.
     */
    private suspend fun moveToEnd(passage: Passage) {
        // Find the passage with maximum order in the volume
        val maxOrderPassage = passageDao.getPassageWithMaxOrderInVolume(passage.volumeId, passage.passageId).firstOrNull()

        // Set new order to be higher than the maximum
        val newOrder = if (maxOrderPassage == null) 0 else maxOrderPassage.order + 10

        passageDao.update(passage.copy(
            order = newOrder
        ))
    }

    private suspend fun isMovingToBeginning(passage: Passage, afterPassage: Passage): Boolean {
        // A null result means nothing sits before afterPassage, which makes this the beginning
        // case.
        val previousPassage = passageDao.getLastPassageBeforeOrderInVolume(afterPassage.volumeId, afterPassage.order, passage.passageId).firstOrNull()
        return previousPassage == null
    }

    private suspend fun moveToBeginning(passage: Passage, afterPassage: Passage) {
        // Takes afterPassage's volume and an order 10 below it, e.g. 0 becomes -10, so it sorts
        // ahead of afterPassage.
        passageDao.update(passage.copy(
            volumeId = afterPassage.volumeId,
            order = afterPassage.order - 10
        ))
    }

    private suspend fun hasSpaceBetween(passage: Passage, afterPassage: Passage): Boolean {
        val previousPassage = passageDao.getLastPassageBeforeOrderInVolume(afterPassage.volumeId, afterPassage.order, passage.passageId).firstOrNull()
        // Requires a gap of at least 2 so that the midpoint lands strictly between: 10 and 20
        // qualify, but 10 and 11 do not.
        return previousPassage != null && previousPassage.order < afterPassage.order - 1
    }

    private suspend fun insertInMiddle(passage: Passage, afterPassage: Passage) {
        // The !! relies on isMovingToBeginning having already found this row; no write happens
        // between the two queries.
        val previousPassage = passageDao.getLastPassageBeforeOrderInVolume(afterPassage.volumeId, afterPassage.order, passage.passageId).firstOrNull()!!
        // Integer midpoint, e.g. (10 + 20) / 2 = 15, or (10 + 12) / 2 = 11.
        passageDao.update(passage.copy(
            volumeId = afterPassage.volumeId,
            order = (previousPassage.order + afterPassage.order) / 2
        ))
    }

    /**
     * Used when the gap before afterPassage is under 2. The moved passage takes afterPassage's
     * order. The rows from afterPassage onward are then pushed up in steps of 10 until one already
     * sits above the next free slot.
     */
    private suspend fun rearrangePassages(passage: Passage, afterPassage: Passage) {
        // Step 1: Move passage to the target position
        passageDao.update(passage.copy(
            volumeId = afterPassage.volumeId,
            order = afterPassage.order
        ))

        // Step 2: Handle conflicts by shifting items
        var currentOrder = afterPassage.order + 10
        // Starts at afterPassage itself, whose order the moved passage now holds, so it moves up
        // and the moved passage comes before it.
        var passageToShift: Passage? = afterPassage
        // The loop stops on null or on a passage whose order exceeds currentOrder; e.g. with
        // afterPassage at 10 and then 11, 30, 70: 10 becomes 20, 11 becomes 30, 30 becomes 40, and
        // 70 stays.
        while (passageToShift?.let { it.order <= currentOrder } == true) {
            passageDao.update(passageToShift.copy(order = currentOrder))
            currentOrder += 10
            // The lookup uses the order read before this iteration's update, so it finds the next
            // row after the shifted passage's old position.
            passageToShift = passageDao.getFirstPassageAfterOrderInVolume(passageToShift.volumeId, passageToShift.order, passageToShift.passageId).firstOrNull()
        }
    }
}
