/*
 * Wraps the LongTextDao from UserDatabase. Besides plain pass-through reads and writes, it can
 * build a LongText from a raw string, store it and return it in one call.
 */
package com.zenlerel.swordholder.data.repository

import com.zenlerel.swordholder.data.UserDatabase
import com.zenlerel.swordholder.data.dao.LongText
import com.zenlerel.swordholder.data.dao.LongTextDao
import kotlinx.coroutines.flow.Flow

class LongTextRepository(val database: UserDatabase) {
    private val longTextDao: LongTextDao = database.longTextDao()


    fun getTextById(textId: Int): Flow<LongText?> = longTextDao.getTextById(textId)

    fun getAllTexts(): Flow<List<LongText>> = longTextDao.getAllTexts()

    // 从text初始化一个LongText
    suspend fun newLongText(text: String): LongText{
        val longText = LongText(content = text)
        val id = insert(longText).toInt()
        // longText was built without a textId, so a copy holding the id from the insert is
        // returned; later updates or deletes by id need that id.
        return longText.copy(textId = id)
    }

    // 将一个LongText存储到数据库中
    suspend fun insert(longText: LongText): Long = longTextDao.insert(longText)

    suspend fun update(longText: LongText) = longTextDao.update(longText)

    suspend fun delete(longText: LongText) = longTextDao.delete(longText)

    suspend fun deleteById(textId: Int) = longTextDao.deleteById(textId)




}
