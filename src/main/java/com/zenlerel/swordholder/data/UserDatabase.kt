/*
 * Keeps one Room database per user id, each stored in a file named from that id, and caches each
 * one in a concurrent map for reuse. The built-in migrations move an existing file up one version
 * at a time, from 1 through to userDatabaseVersion. The userDb property opens the database for
 * UserManager's current user on each read.
 */
package com.zenlerel.swordholder.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.util.concurrent.ConcurrentHashMap

import com.zenlerel.swordholder.applicationContext
import com.zenlerel.swordholder.data.dao.Book
import com.zenlerel.swordholder.data.dao.BookDao
import com.zenlerel.swordholder.data.dao.LongText
import com.zenlerel.swordholder.data.dao.LongTextDao
import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.data.dao.PassageDao
import com.zenlerel.swordholder.data.dao.Volume
import com.zenlerel.swordholder.data.dao.VolumeDao
import com.zenlerel.swordholder.model.user.UserManager

@Database(
    entities = [Book::class, Volume::class, Passage::class, LongText::class],
    version = userDatabaseVersion
)
abstract class UserDatabase : RoomDatabase() {
    abstract fun bookDao(): BookDao
    abstract fun volumeDao(): VolumeDao
    abstract fun passageDao(): PassageDao
    abstract fun longTextDao(): LongTextDao

    companion object {
        @Volatile
        private var INSTANCES = ConcurrentHashMap<String, UserDatabase>()

        /**
         * A single lock is shared by all users, so building one user's database makes first calls
         * for other users wait.
         */
        private val lock = Any()

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing book rows get -1, the same default Book uses for lastBrowsePassageId.
                database.execSQL("ALTER TABLE book ADD COLUMN lastBrowsePassageId INTEGER NOT NULL DEFAULT -1")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing volume rows get an empty extInfo, since the column is NOT NULL.
                database.execSQL("ALTER TABLE volume ADD COLUMN extInfo TEXT NOT NULL DEFAULT ''")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing passage rows start at 0, the same value Passage uses by default.
                database.execSQL("ALTER TABLE passage ADD COLUMN charCount INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Each ALTER adds one column; older volume rows get summaryId -1 and summaryUse 0.
                database.execSQL("ALTER TABLE volume ADD COLUMN summaryId INTEGER NOT NULL DEFAULT -1")
                database.execSQL("ALTER TABLE volume ADD COLUMN summaryUse INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Reads the map without locking on the fast path and checks it again under the lock before
         * building. For example, userId "42" opens "sh_42.db". The application context is used, so
         * the cached instance holds no Activity.
         */
        fun getInstance(context: Context, userId: String): UserDatabase {
            return INSTANCES[userId] ?: synchronized(lock) {
                INSTANCES[userId] ?: Room.databaseBuilder(
                    context.applicationContext,
                    UserDatabase::class.java,
                    "sh_$userId.db"
                ).addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5
                ).build()
                    .also { INSTANCES[userId] = it }
            }
        }
    }
}

/**
 * Room needs a migration path from each older stored version up to this number, so raising it
 * means adding a matching Migration to addMigrations.
 */
const val userDatabaseVersion = 5

// 辅助函数
val userDb: UserDatabase get() =
    UserDatabase.getInstance(applicationContext, UserManager.instance.currentUserId.toString())
