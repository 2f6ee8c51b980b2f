/*
 * Reads the metadata and content of a content Uri through the application's ContentResolver, and
 * every call runs on the IO dispatcher. The name and size lookups go through queryFor, which reads
 * one column of the first row, while queryFileNameAndSize fetches both in a single query. Failures
 * are logged and turned into defaults ("" and 0) or null, so callers get fallback values instead
 * of exceptions.
 */
package com.zenlerel.swordholder.tools

import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.zenlerel.swordholder.SwordHolderApplication
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UriFile(val uri: Uri) {
    /**
     * Resolved on each access rather than captured at construction.
     */
    private val context get() = SwordHolderApplication.instance

    suspend fun queryFileName(): String = queryFor(OpenableColumns.DISPLAY_NAME, "") { cursor, index ->
        cursor.getString(index)
    }

    suspend fun queryFileSize(): Long = queryFor(OpenableColumns.SIZE, 0L) { cursor, index ->
        cursor.getLong(index)
    }

    suspend fun queryFileNameAndSize() = withContext(Dispatchers.IO) {
        try {
            val projection = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
            val cursor = context.contentResolver.query(uri, projection, null, null, null)

            cursor?.use {
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)

                    // A null display name becomes an empty string.
                    return@withContext Pair(cursor.getString(columnIndex) ?: "", cursor.getLong(sizeIndex))
                }
            }

            // Reached when the cursor is null or has no rows.
            Pair("", 0L)
        } catch (e: Exception) {
            Log.e("UriFile", e.message ?: "")
            Pair("", 0L)
        }
    }

    /**
     * 别忘了close()
     * @return InputStream?
     */
    suspend fun openFile(): InputStream? = withContext(Dispatchers.IO) {
        try {
            // Failures such as an unreadable Uri are logged and give null.
            context.contentResolver.openInputStream(uri)
        } catch (e: Exception) {
            Log.e("UriFile", e.message ?: "")
            null
        }
    }

    private suspend fun <T> queryFor(column: String, defaultValue: T, block: (cursor: Cursor, columnIndex: Int) -> T) = withContext(Dispatchers.IO) {
        try {
            context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(column)
                    // This non-local return exits withContext with the block's value and skips
                    // defaultValue.
                    return@withContext block(cursor, index)
                }
            }
        } catch (e: Exception) {
            Log.e("UriFile", e.message ?: "")
        }

        // Returned when the cursor is null or empty, or when the query or block threw.
        defaultValue
    }
}
