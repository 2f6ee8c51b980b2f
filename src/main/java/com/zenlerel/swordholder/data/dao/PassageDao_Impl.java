/*
 * Stores Passage objects as rows of the passage table in a Room database and reads them back.
 * Every write (insert, update, delete, deleteById, deleteByBookId) is a suspend call passed to
 * CoroutinesRoom.execute and runs inside its own transaction, using an adapter or shared statement
 * built once in the constructor. Every read returns a Flow from CoroutinesRoom.createFlow that
 * watches the passage table and re-runs its query after each change to it. Row-returning reads
 * turn each cursor row into a new Passage with the same eleven-column mapping. Each read binds its
 * arguments once, when the Flow is built, and reuses that statement for every re-run.
 */
package com.zenlerel.swordholder.data.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PassageDao_Impl implements PassageDao {
  // Database handle shared by all adapters, shared statements and queries below. Transactions, the
  // executor used by CoroutinesRoom.execute and the table change tracking that re-runs the Flows
  // all come from this one instance.
  private final RoomDatabase __db;

  // Writes a whole Passage with INSERT OR REPLACE. Its bind order has to match the column list in
  // its SQL. Only insert uses it.
  private final EntityInsertionAdapter<Passage> __insertionAdapterOfPassage;

  // Deletes one row matched by passageId. Every other field of the Passage passed in is ignored.
  private final EntityDeletionOrUpdateAdapter<Passage> __deletionAdapterOfPassage;

  // Rewrites every column of the row whose passageId equals the entity's own passageId. Only
  // update uses it.
  private final EntityDeletionOrUpdateAdapter<Passage> __updateAdapterOfPassage;

  // Reusable single-argument DELETE keyed on passageId. deleteById uses it when the caller has
  // only an id and no Passage object.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  // Reusable single-argument DELETE keyed on bookId. One call can remove any number of rows,
  // including none.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByBookId;

  // Builds all write statements up front so each write call reuses them. No SQL runs here: each
  // createQuery is called later, when the adapter or statement is first used.
  public PassageDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The column list and the eleven bind calls below must stay in the same order. If a column is
    // added or moved in one place and not the other, values land silently in the wrong columns.
    this.__insertionAdapterOfPassage = new EntityInsertionAdapter<Passage>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns a bound passageId of 0 into NULL, so a Passage with id 0 inserts a
        // row with no key given, and SQLite assigns one when passageId is the table's integer key.
        // OR REPLACE means that a row which clashes with an existing one on a unique or primary
        // key is deleted and the new row is written in its place. For example, inserting id 5 when
        // 5 exists overwrites it.
        return "INSERT OR REPLACE INTO `passage` (`passageId`,`contentId`,`simpleContentId`,`bookId`,`title`,`volumeId`,`passageExtInfo`,`order`,`createTime`,`lastEditTime`,`charCount`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Passage entity) {
        // The int getters are widened to long by bindLong. The reads below narrow the values back
        // with getInt, so any int value round-trips unchanged.
        statement.bindLong(1, entity.getPassageId());
        statement.bindLong(2, entity.getContentId());
        statement.bindLong(3, entity.getSimpleContentId());
        statement.bindLong(4, entity.getBookId());
        // bindString does not accept null, so a null title is bound explicitly as SQL NULL. This
        // keeps title nullable in the table.
        if (entity.getTitle() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getTitle());
        }
        statement.bindLong(6, entity.getVolumeId());
        // Same null handling as title. A null passageExtInfo is stored as SQL NULL, and the reads
        // turn it back into null.
        if (entity.getPassageExtInfo() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPassageExtInfo());
        }
        // Position 8 is the order column. The SQL quotes it with backticks because ORDER is a
        // reserved SQL word.
        statement.bindLong(8, entity.getOrder());
        statement.bindLong(9, entity.getCreateTime());
        statement.bindLong(10, entity.getLastEditTime());
        statement.bindLong(11, entity.getCharCount());
      }
    };
    this.__deletionAdapterOfPassage = new EntityDeletionOrUpdateAdapter<Passage>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Backticks quote the table and column names. The shared statement for deleteById runs the
        // same deletion without quotes.
        return "DELETE FROM `passage` WHERE `passageId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Passage entity) {
        // Only the key is bound, so a Passage whose other fields are stale or default still
        // deletes the stored row with the same passageId.
        statement.bindLong(1, entity.getPassageId());
      }
    };
    this.__updateAdapterOfPassage = new EntityDeletionOrUpdateAdapter<Passage>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint violation cancel this statement and raise an error. If no
        // row has the given passageId, nothing changes and no error is raised.
        return "UPDATE OR ABORT `passage` SET `passageId` = ?,`contentId` = ?,`simpleContentId` = ?,`bookId` = ?,`title` = ?,`volumeId` = ?,`passageExtInfo` = ?,`order` = ?,`createTime` = ?,`lastEditTime` = ?,`charCount` = ? WHERE `passageId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Passage entity) {
        // Positions 1 to 11 set the columns in the same order as the insert adapter. Position 12
        // is the WHERE key.
        statement.bindLong(1, entity.getPassageId());
        statement.bindLong(2, entity.getContentId());
        statement.bindLong(3, entity.getSimpleContentId());
        statement.bindLong(4, entity.getBookId());
        // Nullable title, handled as in the insert adapter: null goes in as SQL NULL.
        if (entity.getTitle() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getTitle());
        }
        statement.bindLong(6, entity.getVolumeId());
        // Nullable passageExtInfo, bound as SQL NULL when absent.
        if (entity.getPassageExtInfo() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPassageExtInfo());
        }
        statement.bindLong(8, entity.getOrder());
        statement.bindLong(9, entity.getCreateTime());
        statement.bindLong(10, entity.getLastEditTime());
        statement.bindLong(11, entity.getCharCount());
        // The key in the WHERE clause is the same passageId bound at position 1. An update
        // therefore always writes to the row it matches and can never move a row to a different
        // id.
        statement.bindLong(12, entity.getPassageId());
      }
    };
    // Unlike the deletion adapter, this statement takes a bare int id. acquire and release below
    // share one compiled statement across calls.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Same effect as the deletion adapter's SQL. The names are not quoted here, but they refer
        // to the same table and column.
        final String _query = "DELETE FROM passage WHERE passageId = ?";
        return _query;
      }
    };
    // Removes every passage of one book in a single statement, for example all rows with bookId 3
    // no matter which volume they sit in.
    this.__preparedStmtOfDeleteByBookId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Filters on bookId only. volumeId and order play no part in which rows go.
        final String _query = "DELETE FROM passage WHERE bookId = ?";
        return _query;
      }
    };
  }

  // A suspend function seen from Java: the Object returned is either the final row id or the
  // coroutine marker for a suspended call. The caller receives a Long row id.
  @Override
  public Object insert(final Passage passage, final Continuation<? super Long> $completion) {
    // With true as the second argument, CoroutinesRoom.execute runs the callable on the database's
    // transaction executor instead of on the caller's thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // setTransactionSuccessful is reached only if the insert does not throw. Otherwise
        // endTransaction in the finally block rolls the insert back.
        __db.beginTransaction();
        try {
          // Returns the row id SQLite reports for the new row. With passageId 0 this is the
          // freshly assigned id. With a nonzero id such as 5, it equals 5 when passageId is the
          // table's integer key.
          final Long _result = __insertionAdapterOfPassage.insertAndReturnId(passage);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Runs on both success and failure. It commits if the transaction was marked successful
          // and rolls back otherwise.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes by the passage's passageId. The affected-row count from handle is dropped, so deleting
  // a passage that is not stored completes normally with Unit.
  @Override
  public Object delete(final Passage passage, final Continuation<? super Unit> $completion) {
    // Runs on the transaction executor, like insert. The Unit result fits a suspend function that
    // returns nothing.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Binds only passageId through the deletion adapter, then runs the DELETE.
          __deletionAdapterOfPassage.handle(passage);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Overwrites all stored fields of the row with the same passageId. An update for an id that is
  // not stored changes nothing and completes normally.
  @Override
  public Object update(final Passage passage, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The affected-row count is ignored. A constraint failure raised by OR ABORT escapes as
          // an exception, and the transaction then rolls back.
          __updateAdapterOfPassage.handle(passage);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes by a bare id without loading the Passage first. An id with no row completes normally.
  @Override
  public Object deleteById(final int passageId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire hands back the one shared compiled statement, or a new one if that statement is
        // already in use. Every acquire must be matched by the release in the finally block below.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        // The id is bound before the transaction begins. Binding touches only the statement, not
        // the database.
        _stmt.bindLong(_argIndex, passageId);
        __db.beginTransaction();
        try {
          // The number of deleted rows, 0 or 1 for a key column, is not passed back to the caller.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          // Released after endTransaction and inside finally, so the statement goes back for reuse
          // even when the delete throws. _stmt must not be used after this line.
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes all passages of a book in one transaction. Either every matching row is deleted or, on
  // failure, none is.
  @Override
  public Object deleteByBookId(final int bookId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByBookId.acquire();
        int _argIndex = 1;
        // Binds bookId at the statement's only parameter before the transaction opens.
        _stmt.bindLong(_argIndex, bookId);
        __db.beginTransaction();
        try {
          // One statement deletes all matching rows. The count, which may be zero, is discarded.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          // Returns the shared statement for reuse whether or not the delete succeeded.
          __preparedStmtOfDeleteByBookId.release(_stmt);
        }
      }
    }, $completion);
  }

  // Emits the passage with this id, or null if there is none. A new value follows every change to
  // the passage table, including changes to unrelated rows, so collectors can see the same value
  // repeated.
  @Override
  public Flow<Passage> getPassageById(final int passageId) {
    final String _sql = "SELECT * FROM passage WHERE passageId = ?";
    // Takes a pooled query object sized for one argument. It stays bound to this passageId for the
    // whole life of the returned Flow.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, passageId);
    // false means each run is not wrapped in a transaction. The table array tells Room's change
    // tracking which table's writes trigger a re-run.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"passage"}, new Callable<Passage>() {
      @Override
      @Nullable
      public Passage call() throws Exception {
        // Runs the bound query directly, with no cursor copy and no cancellation signal. The
        // cursor must be closed in the finally block.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on each run, so SELECT * keeps working if the
          // table's column order changes. A missing column makes getColumnIndexOrThrow throw.
          final int _cursorIndexOfPassageId = CursorUtil.getColumnIndexOrThrow(_cursor, "passageId");
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
          final int _cursorIndexOfSimpleContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "simpleContentId");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfVolumeId = CursorUtil.getColumnIndexOrThrow(_cursor, "volumeId");
          final int _cursorIndexOfPassageExtInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "passageExtInfo");
          final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfLastEditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditTime");
          final int _cursorIndexOfCharCount = CursorUtil.getColumnIndexOrThrow(_cursor, "charCount");
          final Passage _result;
          // moveToFirst returns false on an empty result, and the Flow then emits null. That
          // covers the case where the row is deleted while the Flow is being collected.
          if (_cursor.moveToFirst()) {
            final int _tmpPassageId;
            // Integer columns are read with getInt, so each value comes back as the int that was
            // written.
            _tmpPassageId = _cursor.getInt(_cursorIndexOfPassageId);
            final int _tmpContentId;
            _tmpContentId = _cursor.getInt(_cursorIndexOfContentId);
            final int _tmpSimpleContentId;
            _tmpSimpleContentId = _cursor.getInt(_cursorIndexOfSimpleContentId);
            final int _tmpBookId;
            _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
            final String _tmpTitle;
            // A NULL title stays null instead of being read as text.
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final int _tmpVolumeId;
            _tmpVolumeId = _cursor.getInt(_cursorIndexOfVolumeId);
            final String _tmpPassageExtInfo;
            // Same NULL handling for passageExtInfo.
            if (_cursor.isNull(_cursorIndexOfPassageExtInfo)) {
              _tmpPassageExtInfo = null;
            } else {
              _tmpPassageExtInfo = _cursor.getString(_cursorIndexOfPassageExtInfo);
            }
            final int _tmpOrder;
            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
            final long _tmpCreateTime;
            // The two time columns are read with getLong, matching the 64-bit values bound on
            // write.
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            final long _tmpLastEditTime;
            _tmpLastEditTime = _cursor.getLong(_cursorIndexOfLastEditTime);
            final int _tmpCharCount;
            _tmpCharCount = _cursor.getInt(_cursorIndexOfCharCount);
            // Arguments follow the Passage constructor's parameter order. This differs from the
            // by-name column lookup above, so reordering that constructor means changing every
            // such call here.
            _result = new Passage(_tmpPassageId,_tmpContentId,_tmpSimpleContentId,_tmpBookId,_tmpTitle,_tmpVolumeId,_tmpPassageExtInfo,_tmpOrder,_tmpCreateTime,_tmpLastEditTime,_tmpCharCount);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closes the cursor on every run, including runs where mapping throws.
          _cursor.close();
        }
      }

      // The query object is released only when this callable is garbage-collected. Releasing it
      // sooner would break the re-runs the Flow still makes after table changes.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<Passage>> getPassagesByBookId(final int bookId) {
    // Brackets quote the reserved word order. Rows come back in ascending order: for orders 3, 1
    // and 2 in book 4, the list is ordered 1, 2, 3.
    final String _sql = "SELECT * FROM passage WHERE bookId = ? ORDER BY [order]";
    // One argument slot, bound to bookId just below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bookId);
    return CoroutinesRoom.createFlow(__db, false, new String[]{"passage"}, new Callable<List<Passage>>() {
      @Override
      @NonNull
      public List<Passage> call() throws Exception {
        // Runs afresh on every table change and builds a complete new list each time.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPassageId = CursorUtil.getColumnIndexOrThrow(_cursor, "passageId");
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
          final int _cursorIndexOfSimpleContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "simpleContentId");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfVolumeId = CursorUtil.getColumnIndexOrThrow(_cursor, "volumeId");
          final int _cursorIndexOfPassageExtInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "passageExtInfo");
          final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfLastEditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditTime");
          final int _cursorIndexOfCharCount = CursorUtil.getColumnIndexOrThrow(_cursor, "charCount");
          // Presizing the list to the row count avoids regrowing it. A book with no passages
          // yields an empty list, never null.
          final List<Passage> _result = new ArrayList<Passage>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext both advances and tells when the
          // rows run out.
          while (_cursor.moveToNext()) {
            final Passage _item;
            final int _tmpPassageId;
            _tmpPassageId = _cursor.getInt(_cursorIndexOfPassageId);
            final int _tmpContentId;
            _tmpContentId = _cursor.getInt(_cursorIndexOfContentId);
            final int _tmpSimpleContentId;
            _tmpSimpleContentId = _cursor.getInt(_cursorIndexOfSimpleContentId);
            final int _tmpBookId;
            _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final int _tmpVolumeId;
            _tmpVolumeId = _cursor.getInt(_cursorIndexOfVolumeId);
            final String _tmpPassageExtInfo;
            if (_cursor.isNull(_cursorIndexOfPassageExtInfo)) {
              _tmpPassageExtInfo = null;
            } else {
              _tmpPassageExtInfo = _cursor.getString(_cursorIndexOfPassageExtInfo);
            }
            final int _tmpOrder;
            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            final long _tmpLastEditTime;
            _tmpLastEditTime = _cursor.getLong(_cursorIndexOfLastEditTime);
            final int _tmpCharCount;
            _tmpCharCount = _cursor.getInt(_cursorIndexOfCharCount);
            // Each row becomes its own new Passage. The list holds no objects from earlier
            // emissions.
            _item = new Passage(_tmpPassageId,_tmpContentId,_tmpSimpleContentId,_tmpBookId,_tmpTitle,_tmpVolumeId,_tmpPassageExtInfo,_tmpOrder,_tmpCreateTime,_tmpLastEditTime,_tmpCharCount);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The bookId binding stays in place until this callable is collected, then the query object
      // is released.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Narrows getPassagesByBookId to one volume of one book. Both values must match.
  @Override
  public Flow<List<Passage>> getPassagesByBookIdAndVolumeId(final int bookId, final int volumeId) {
    // Same ascending order as the book-level list. Rows with equal order values come back in an
    // order SQL does not fix.
    final String _sql = "SELECT * FROM passage WHERE bookId = ? AND volumeId = ? ORDER BY [order]";
    // Two argument slots: bookId at 1, volumeId at 2, matching the order of the placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bookId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, volumeId);
    return CoroutinesRoom.createFlow(__db, false, new String[]{"passage"}, new Callable<List<Passage>>() {
      @Override
      @NonNull
      public List<Passage> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPassageId = CursorUtil.getColumnIndexOrThrow(_cursor, "passageId");
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
          final int _cursorIndexOfSimpleContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "simpleContentId");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfVolumeId = CursorUtil.getColumnIndexOrThrow(_cursor, "volumeId");
          final int _cursorIndexOfPassageExtInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "passageExtInfo");
          final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfLastEditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditTime");
          final int _cursorIndexOfCharCount = CursorUtil.getColumnIndexOrThrow(_cursor, "charCount");
          // An empty volume gives an empty list.
          final List<Passage> _result = new ArrayList<Passage>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Passage _item;
            final int _tmpPassageId;
            _tmpPassageId = _cursor.getInt(_cursorIndexOfPassageId);
            final int _tmpContentId;
            _tmpContentId = _cursor.getInt(_cursorIndexOfContentId);
            final int _tmpSimpleContentId;
            _tmpSimpleContentId = _cursor.getInt(_cursorIndexOfSimpleContentId);
            final int _tmpBookId;
            _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final int _tmpVolumeId;
            _tmpVolumeId = _cursor.getInt(_cursorIndexOfVolumeId);
            final String _tmpPassageExtInfo;
            if (_cursor.isNull(_cursorIndexOfPassageExtInfo)) {
              _tmpPassageExtInfo = null;
            } else {
              _tmpPassageExtInfo = _cursor.getString(_cursorIndexOfPassageExtInfo);
            }
            final int _tmpOrder;
            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            final long _tmpLastEditTime;
            _tmpLastEditTime = _cursor.getLong(_cursorIndexOfLastEditTime);
            final int _tmpCharCount;
            _tmpCharCount = _cursor.getInt(_cursorIndexOfCharCount);
            _item = new Passage(_tmpPassageId,_tmpContentId,_tmpSimpleContentId,_tmpBookId,_tmpTitle,_tmpVolumeId,_tmpPassageExtInfo,_tmpOrder,_tmpCreateTime,_tmpLastEditTime,_tmpCharCount);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the two-argument query once the Flow no longer holds this callable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits the passage with the smallest order in the given book and volume, or null if the volume
  // has none.
  @Override
  public Flow<Passage> getFirstPassageByBookIdAndVolumeId(final int bookId, final int volumeId) {
    // Ascending order with LIMIT 1 picks the minimum. For orders 2, 5 and 9 it returns the passage
    // with order 2.
    final String _sql = "SELECT * FROM passage WHERE bookId = ? AND volumeId = ? ORDER BY [order] LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bookId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, volumeId);
    return CoroutinesRoom.createFlow(__db, false, new String[]{"passage"}, new Callable<Passage>() {
      @Override
      @Nullable
      public Passage call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPassageId = CursorUtil.getColumnIndexOrThrow(_cursor, "passageId");
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
          final int _cursorIndexOfSimpleContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "simpleContentId");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfVolumeId = CursorUtil.getColumnIndexOrThrow(_cursor, "volumeId");
          final int _cursorIndexOfPassageExtInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "passageExtInfo");
          final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfLastEditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditTime");
          final int _cursorIndexOfCharCount = CursorUtil.getColumnIndexOrThrow(_cursor, "charCount");
          final Passage _result;
          // LIMIT 1 yields at most one row, so a false moveToFirst means the volume is empty.
          if (_cursor.moveToFirst()) {
            final int _tmpPassageId;
            _tmpPassageId = _cursor.getInt(_cursorIndexOfPassageId);
            final int _tmpContentId;
            _tmpContentId = _cursor.getInt(_cursorIndexOfContentId);
            final int _tmpSimpleContentId;
            _tmpSimpleContentId = _cursor.getInt(_cursorIndexOfSimpleContentId);
            final int _tmpBookId;
            _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final int _tmpVolumeId;
            _tmpVolumeId = _cursor.getInt(_cursorIndexOfVolumeId);
            final String _tmpPassageExtInfo;
            if (_cursor.isNull(_cursorIndexOfPassageExtInfo)) {
              _tmpPassageExtInfo = null;
            } else {
              _tmpPassageExtInfo = _cursor.getString(_cursorIndexOfPassageExtInfo);
            }
            final int _tmpOrder;
            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            final long _tmpLastEditTime;
            _tmpLastEditTime = _cursor.getLong(_cursorIndexOfLastEditTime);
            final int _tmpCharCount;
            _tmpCharCount = _cursor.getInt(_cursorIndexOfCharCount);
            _result = new Passage(_tmpPassageId,_tmpContentId,_tmpSimpleContentId,_tmpBookId,_tmpTitle,_tmpVolumeId,_tmpPassageExtInfo,_tmpOrder,_tmpCreateTime,_tmpLastEditTime,_tmpCharCount);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Keeps the bookId and volumeId bindings alive for later re-runs, then releases them.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Mirrors getFirstPassageByBookIdAndVolumeId and picks the largest order instead.
  @Override
  public Flow<Passage> getLastPassageByBookIdAndVolumeId(final int bookId, final int volumeId) {
    // DESC with LIMIT 1 picks the maximum. For orders 2, 5 and 9 it returns order 9. With a single
    // passage, first and last are the same row.
    final String _sql = "SELECT * FROM passage WHERE bookId = ? AND volumeId = ? ORDER BY [order] DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bookId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, volumeId);
    return CoroutinesRoom.createFlow(__db, false, new String[]{"passage"}, new Callable<Passage>() {
      @Override
      @Nullable
      public Passage call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPassageId = CursorUtil.getColumnIndexOrThrow(_cursor, "passageId");
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
          final int _cursorIndexOfSimpleContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "simpleContentId");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfVolumeId = CursorUtil.getColumnIndexOrThrow(_cursor, "volumeId");
          final int _cursorIndexOfPassageExtInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "passageExtInfo");
          final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfLastEditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditTime");
          final int _cursorIndexOfCharCount = CursorUtil.getColumnIndexOrThrow(_cursor, "charCount");
          final Passage _result;
          // No matching row leads to a null emission.
          if (_cursor.moveToFirst()) {
            final int _tmpPassageId;
            _tmpPassageId = _cursor.getInt(_cursorIndexOfPassageId);
            final int _tmpContentId;
            _tmpContentId = _cursor.getInt(_cursorIndexOfContentId);
            final int _tmpSimpleContentId;
            _tmpSimpleContentId = _cursor.getInt(_cursorIndexOfSimpleContentId);
            final int _tmpBookId;
            _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final int _tmpVolumeId;
            _tmpVolumeId = _cursor.getInt(_cursorIndexOfVolumeId);
            final String _tmpPassageExtInfo;
            if (_cursor.isNull(_cursorIndexOfPassageExtInfo)) {
              _tmpPassageExtInfo = null;
            } else {
              _tmpPassageExtInfo = _cursor.getString(_cursorIndexOfPassageExtInfo);
            }
            final int _tmpOrder;
            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            final long _tmpLastEditTime;
            _tmpLastEditTime = _cursor.getLong(_cursorIndexOfLastEditTime);
            final int _tmpCharCount;
            _tmpCharCount = _cursor.getInt(_cursorIndexOfCharCount);
            _result = new Passage(_tmpPassageId,_tmpContentId,_tmpSimpleContentId,_tmpBookId,_tmpTitle,_tmpVolumeId,_tmpPassageExtInfo,_tmpOrder,_tmpCreateTime,_tmpLastEditTime,_tmpCharCount);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Released together with the callable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits every passage of every book. With no WHERE and no ORDER BY, the row order is whatever
  // SQLite returns.
  @Override
  public Flow<List<Passage>> getAllPassages() {
    final String _sql = "SELECT * FROM passage";
    // Zero arguments, so nothing is bound before the Flow is created.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[]{"passage"}, new Callable<List<Passage>>() {
      @Override
      @NonNull
      public List<Passage> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPassageId = CursorUtil.getColumnIndexOrThrow(_cursor, "passageId");
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
          final int _cursorIndexOfSimpleContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "simpleContentId");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfVolumeId = CursorUtil.getColumnIndexOrThrow(_cursor, "volumeId");
          final int _cursorIndexOfPassageExtInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "passageExtInfo");
          final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfLastEditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditTime");
          final int _cursorIndexOfCharCount = CursorUtil.getColumnIndexOrThrow(_cursor, "charCount");
          // An empty table gives an empty list.
          final List<Passage> _result = new ArrayList<Passage>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Passage _item;
            final int _tmpPassageId;
            _tmpPassageId = _cursor.getInt(_cursorIndexOfPassageId);
            final int _tmpContentId;
            _tmpContentId = _cursor.getInt(_cursorIndexOfContentId);
            final int _tmpSimpleContentId;
            _tmpSimpleContentId = _cursor.getInt(_cursorIndexOfSimpleContentId);
            final int _tmpBookId;
            _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final int _tmpVolumeId;
            _tmpVolumeId = _cursor.getInt(_cursorIndexOfVolumeId);
            final String _tmpPassageExtInfo;
            if (_cursor.isNull(_cursorIndexOfPassageExtInfo)) {
              _tmpPassageExtInfo = null;
            } else {
              _tmpPassageExtInfo = _cursor.getString(_cursorIndexOfPassageExtInfo);
            }
            final int _tmpOrder;
            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            final long _tmpLastEditTime;
            _tmpLastEditTime = _cursor.getLong(_cursorIndexOfLastEditTime);
            final int _tmpCharCount;
            _tmpCharCount = _cursor.getInt(_cursorIndexOfCharCount);
            _item = new Passage(_tmpPassageId,_tmpContentId,_tmpSimpleContentId,_tmpBookId,_tmpTitle,_tmpVolumeId,_tmpPassageExtInfo,_tmpOrder,_tmpCreateTime,_tmpLastEditTime,_tmpCharCount);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Released when the Flow's callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits how many passages belong to the book, and a new count after every change to the passage
  // table.
  @Override
  public Flow<Integer> getPassageCountByBookId(final int bookId) {
    // COUNT(*) always returns exactly one row, 0 for a book with no passages.
    final String _sql = "SELECT COUNT(*) FROM passage WHERE bookId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bookId);
    return CoroutinesRoom.createFlow(__db, false, new String[]{"passage"}, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The else branch returns 0 if the cursor is ever empty, so the Flow never emits null.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // The count is read by position 0, since the single result column is not looked up by
            // name.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the one-argument count query with its callable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Finds the neighbor after a given order within a volume, skipping the passage whose id is
  // exclude. For a volume with passages at orders 1, 3 and 5 and a call with order 3 and the id of
  // the order-3 passage, it emits the passage at 5. With order 5, it emits null.
  @Override
  public Flow<Passage> getFirstPassageAfterOrderInVolume(final int volumeId, final int order,
      final int exclude) {
    // The comparison is strict, so a passage sharing the given order value is not returned. Only
    // volumeId is filtered; bookId is not part of this query.
    final String _sql = "SELECT * FROM passage WHERE volumeId = ? AND [order] > ? AND passageId != ? ORDER BY [order] LIMIT 1";
    // Three slots, bound in placeholder order: volumeId, order, exclude.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, volumeId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, order);
    _argIndex = 3;
    _statement.bindLong(_argIndex, exclude);
    return CoroutinesRoom.createFlow(__db, false, new String[]{"passage"}, new Callable<Passage>() {
      @Override
      @Nullable
      public Passage call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPassageId = CursorUtil.getColumnIndexOrThrow(_cursor, "passageId");
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
          final int _cursorIndexOfSimpleContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "simpleContentId");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfVolumeId = CursorUtil.getColumnIndexOrThrow(_cursor, "volumeId");
          final int _cursorIndexOfPassageExtInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "passageExtInfo");
          final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfLastEditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditTime");
          final int _cursorIndexOfCharCount = CursorUtil.getColumnIndexOrThrow(_cursor, "charCount");
          final Passage _result;
          // Null when nothing lies after the given order.
          if (_cursor.moveToFirst()) {
            final int _tmpPassageId;
            _tmpPassageId = _cursor.getInt(_cursorIndexOfPassageId);
            final int _tmpContentId;
            _tmpContentId = _cursor.getInt(_cursorIndexOfContentId);
            final int _tmpSimpleContentId;
            _tmpSimpleContentId = _cursor.getInt(_cursorIndexOfSimpleContentId);
            final int _tmpBookId;
            _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final int _tmpVolumeId;
            _tmpVolumeId = _cursor.getInt(_cursorIndexOfVolumeId);
            final String _tmpPassageExtInfo;
            if (_cursor.isNull(_cursorIndexOfPassageExtInfo)) {
              _tmpPassageExtInfo = null;
            } else {
              _tmpPassageExtInfo = _cursor.getString(_cursorIndexOfPassageExtInfo);
            }
            final int _tmpOrder;
            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            final long _tmpLastEditTime;
            _tmpLastEditTime = _cursor.getLong(_cursorIndexOfLastEditTime);
            final int _tmpCharCount;
            _tmpCharCount = _cursor.getInt(_cursorIndexOfCharCount);
            _result = new Passage(_tmpPassageId,_tmpContentId,_tmpSimpleContentId,_tmpBookId,_tmpTitle,_tmpVolumeId,_tmpPassageExtInfo,_tmpOrder,_tmpCreateTime,_tmpLastEditTime,_tmpCharCount);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The three bindings stay in use for every re-run until this point.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // The counterpart of getFirstPassageAfterOrderInVolume that looks backwards. With orders 1, 3
  // and 5, order 3 and the order-3 passage excluded, it emits the passage at 1. With order 1, it
  // emits null.
  @Override
  public Flow<Passage> getLastPassageBeforeOrderInVolume(final int volumeId, final int order,
      final int exclude) {
    // A strict less-than with DESC LIMIT 1 selects the greatest order below the given value. As in
    // the forward query, only volumeId restricts the rows.
    final String _sql = "SELECT * FROM passage WHERE volumeId = ? AND [order] < ? AND passageId != ? ORDER BY [order] DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, volumeId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, order);
    _argIndex = 3;
    _statement.bindLong(_argIndex, exclude);
    return CoroutinesRoom.createFlow(__db, false, new String[]{"passage"}, new Callable<Passage>() {
      @Override
      @Nullable
      public Passage call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPassageId = CursorUtil.getColumnIndexOrThrow(_cursor, "passageId");
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
          final int _cursorIndexOfSimpleContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "simpleContentId");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfVolumeId = CursorUtil.getColumnIndexOrThrow(_cursor, "volumeId");
          final int _cursorIndexOfPassageExtInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "passageExtInfo");
          final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfLastEditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditTime");
          final int _cursorIndexOfCharCount = CursorUtil.getColumnIndexOrThrow(_cursor, "charCount");
          final Passage _result;
          // Null when no earlier passage exists in the volume.
          if (_cursor.moveToFirst()) {
            final int _tmpPassageId;
            _tmpPassageId = _cursor.getInt(_cursorIndexOfPassageId);
            final int _tmpContentId;
            _tmpContentId = _cursor.getInt(_cursorIndexOfContentId);
            final int _tmpSimpleContentId;
            _tmpSimpleContentId = _cursor.getInt(_cursorIndexOfSimpleContentId);
            final int _tmpBookId;
            _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final int _tmpVolumeId;
            _tmpVolumeId = _cursor.getInt(_cursorIndexOfVolumeId);
            final String _tmpPassageExtInfo;
            if (_cursor.isNull(_cursorIndexOfPassageExtInfo)) {
              _tmpPassageExtInfo = null;
            } else {
              _tmpPassageExtInfo = _cursor.getString(_cursorIndexOfPassageExtInfo);
            }
            final int _tmpOrder;
            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            final long _tmpLastEditTime;
            _tmpLastEditTime = _cursor.getLong(_cursorIndexOfLastEditTime);
            final int _tmpCharCount;
            _tmpCharCount = _cursor.getInt(_cursorIndexOfCharCount);
            _result = new Passage(_tmpPassageId,_tmpContentId,_tmpSimpleContentId,_tmpBookId,_tmpTitle,_tmpVolumeId,_tmpPassageExtInfo,_tmpOrder,_tmpCreateTime,_tmpLastEditTime,_tmpCharCount);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the three-argument query with the callable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits the passage with the highest order in the volume other than the excluded id, or null if
  // the volume holds only that passage or none.
  @Override
  public Flow<Passage> getPassageWithMaxOrderInVolume(final int volumeId, final int exclude) {
    // For orders 1, 3 and 5 with the order-5 passage excluded, this returns the passage at 3. An
    // exclude of 0 leaves every row in play when no stored passage has id 0.
    final String _sql = "SELECT * FROM passage WHERE volumeId = ? AND passageId != ? ORDER BY [order] DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, volumeId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, exclude);
    return CoroutinesRoom.createFlow(__db, false, new String[]{"passage"}, new Callable<Passage>() {
      @Override
      @Nullable
      public Passage call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPassageId = CursorUtil.getColumnIndexOrThrow(_cursor, "passageId");
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
          final int _cursorIndexOfSimpleContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "simpleContentId");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfVolumeId = CursorUtil.getColumnIndexOrThrow(_cursor, "volumeId");
          final int _cursorIndexOfPassageExtInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "passageExtInfo");
          final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfLastEditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditTime");
          final int _cursorIndexOfCharCount = CursorUtil.getColumnIndexOrThrow(_cursor, "charCount");
          final Passage _result;
          // Null when the exclusion leaves no candidate in the volume.
          if (_cursor.moveToFirst()) {
            final int _tmpPassageId;
            _tmpPassageId = _cursor.getInt(_cursorIndexOfPassageId);
            final int _tmpContentId;
            _tmpContentId = _cursor.getInt(_cursorIndexOfContentId);
            final int _tmpSimpleContentId;
            _tmpSimpleContentId = _cursor.getInt(_cursorIndexOfSimpleContentId);
            final int _tmpBookId;
            _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final int _tmpVolumeId;
            _tmpVolumeId = _cursor.getInt(_cursorIndexOfVolumeId);
            final String _tmpPassageExtInfo;
            if (_cursor.isNull(_cursorIndexOfPassageExtInfo)) {
              _tmpPassageExtInfo = null;
            } else {
              _tmpPassageExtInfo = _cursor.getString(_cursorIndexOfPassageExtInfo);
            }
            final int _tmpOrder;
            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            final long _tmpLastEditTime;
            _tmpLastEditTime = _cursor.getLong(_cursorIndexOfLastEditTime);
            final int _tmpCharCount;
            _tmpCharCount = _cursor.getInt(_cursorIndexOfCharCount);
            _result = new Passage(_tmpPassageId,_tmpContentId,_tmpSimpleContentId,_tmpBookId,_tmpTitle,_tmpVolumeId,_tmpPassageExtInfo,_tmpOrder,_tmpCreateTime,_tmpLastEditTime,_tmpCharCount);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Released when the Flow lets go of the callable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // The minimum counterpart of getPassageWithMaxOrderInVolume, with the same exclusion of one
  // passage id.
  @Override
  public Flow<Passage> getPassageWithMinOrderInVolume(final int volumeId, final int exclude) {
    // ASC is written out, though it is SQL's default. For orders 1, 3 and 5 with the order-1
    // passage excluded, this returns the passage at 3.
    final String _sql = "SELECT * FROM passage WHERE volumeId = ? AND passageId != ? ORDER BY [order] ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, volumeId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, exclude);
    return CoroutinesRoom.createFlow(__db, false, new String[]{"passage"}, new Callable<Passage>() {
      @Override
      @Nullable
      public Passage call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPassageId = CursorUtil.getColumnIndexOrThrow(_cursor, "passageId");
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
          final int _cursorIndexOfSimpleContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "simpleContentId");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfVolumeId = CursorUtil.getColumnIndexOrThrow(_cursor, "volumeId");
          final int _cursorIndexOfPassageExtInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "passageExtInfo");
          final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfLastEditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditTime");
          final int _cursorIndexOfCharCount = CursorUtil.getColumnIndexOrThrow(_cursor, "charCount");
          final Passage _result;
          // Null when no other passage is in the volume.
          if (_cursor.moveToFirst()) {
            final int _tmpPassageId;
            _tmpPassageId = _cursor.getInt(_cursorIndexOfPassageId);
            final int _tmpContentId;
            _tmpContentId = _cursor.getInt(_cursorIndexOfContentId);
            final int _tmpSimpleContentId;
            _tmpSimpleContentId = _cursor.getInt(_cursorIndexOfSimpleContentId);
            final int _tmpBookId;
            _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final int _tmpVolumeId;
            _tmpVolumeId = _cursor.getInt(_cursorIndexOfVolumeId);
            final String _tmpPassageExtInfo;
            if (_cursor.isNull(_cursorIndexOfPassageExtInfo)) {
              _tmpPassageExtInfo = null;
            } else {
              _tmpPassageExtInfo = _cursor.getString(_cursorIndexOfPassageExtInfo);
            }
            final int _tmpOrder;
            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            final long _tmpLastEditTime;
            _tmpLastEditTime = _cursor.getLong(_cursorIndexOfLastEditTime);
            final int _tmpCharCount;
            _tmpCharCount = _cursor.getInt(_cursorIndexOfCharCount);
            _result = new Passage(_tmpPassageId,_tmpContentId,_tmpSimpleContentId,_tmpBookId,_tmpTitle,_tmpVolumeId,_tmpPassageExtInfo,_tmpOrder,_tmpCreateTime,_tmpLastEditTime,_tmpCharCount);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The last query object, released like the others when its callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Every column here is an int, long or String bound directly, so this DAO needs no type
  // converters and the list is empty.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
