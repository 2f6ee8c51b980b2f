/*
 * Wraps the Room volume DAO so that reads come back as Flows and writes are suspend calls. The two
 * multi-row operations, updateTransaction and swapVolumeOrder, run their writes inside one
 * database transaction, and both share the DAO created from the injected database.
 */
package com.zenlerel.swordholder.data.repository

import android.util.Log
import androidx.room.withTransaction
import com.zenlerel.swordholder.data.UserDatabase
import com.zenlerel.swordholder.data.dao.Volume
import com.zenlerel.swordholder.data.dao.VolumeDao
import com.zenlerel.swordholder.tools.getItemSwapped
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull

class VolumeRepository(
    val database: UserDatabase
) {
    private val volumeDao = database.volumeDao()

    fun getVolumeById(volumeId: Int): Flow<Volume?> {
        return volumeDao.getVolumeById(volumeId)
    }

    fun getAllVolumes(): Flow<List<Volume>> {
        return volumeDao.getAllVolumes()
    }

    fun getVolumeByBookId(bookId: Int): Flow<List<Volume>> {
        return volumeDao.getVolumeByBookId(bookId)
    }

    suspend fun insert(volume: Volume): Long {
        return volumeDao.insert(volume)
    }

    suspend fun update(volume: Volume) {
        volumeDao.update(volume)
    }

    /**
     * Each volume is passed through updater with its list index, and the result is written back
     * with update.
     */
    suspend fun updateTransaction(volumes: List<Volume>, updater: (index: Int, volume: Volume) -> Volume) {
        database.withTransaction {
            try {
                volumes.forEachIndexed { index, volume ->
                    val updatedVolume = updater(index, volume)
                    update(updatedVolume)
                }
            } catch (e: Exception) {
                // Errors are logged and not rethrown, so the caller sees a normal return.
                Log.e("volumeRepository", "updateTransaction error: $e")
            }
        }
    }

    suspend fun delete(volume: Volume) {
        volumeDao.delete(volume)
    }

    suspend fun deleteById(volumeId: Int) {
        return volumeDao.deleteById(volumeId)
    }

    suspend fun deleteByBookId(bookId: Int) {
        volumeDao.deleteByBookId(bookId)
    }

    suspend fun swapVolumeOrder(volumeIdA: Int, volumeIdB: Int){
        database.withTransaction {

            try {
                // firstOrNull reads only the Flow's current value, which gives a one-shot lookup
                // inside the transaction.
                val volumeA = volumeDao.getVolumeById(volumeIdA).firstOrNull()
                val volumeB = volumeDao.getVolumeById(volumeIdB).firstOrNull()
                // A missing volume, or volumes in different books, ends the swap without any
                // write.
                if (volumeA == null || volumeB == null) return@withTransaction
                // make sure they are sibling in the same parent
                if (volumeA.bookId != volumeB.bookId) return@withTransaction


                if (volumeA.order == volumeB.order) {
                    // orders are equal: renumber the book's volumes with A and B swapped so their orders differ
                    val bookVolumes = volumeDao.getVolumeByBookId(volumeA.bookId).firstOrNull() ?: return@withTransaction
                    val indexA = bookVolumes.indexOfFirst { it.volumeId == volumeIdA }
                    val indexB = bookVolumes.indexOfFirst { it.volumeId == volumeIdB }
                    val swappedOrderList = bookVolumes.getItemSwapped(indexA, indexB)
                    swappedOrderList.forEachIndexed { index, volume ->
                        volumeDao.update(volume.copy(order = index * 10 + 1))
                    }
                    return@withTransaction
                }
                // swapping volume order
                volumeDao.update(volumeA.copy(order = volumeB.order))
                // volumeA still holds its old order here, so A=5 and B=15 become A=15 and B=5.
                volumeDao.update(volumeB.copy(order = volumeA.order))
            } catch (e:Exception) {
                Log.e("volumeRepository", "swapvolumeOrder error: $e")
                // Rethrowing lets withTransaction roll back the partial writes and pass the error
                // to the caller.
                throw e
            }
        }

    }

}
