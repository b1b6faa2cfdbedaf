/*
 * Stores and reads reading_log rows, where each ReadEntry holds seconds, words and pages counters
 * for one day, hour, md5 and device. The three write paths treat an existing row differently:
 * insert uses INSERT OR IGNORE and only adds a row that does not clash, put uses INSERT OR REPLACE
 * to overwrite a whole batch, and bump adds to the counters of a row that must already exist. A
 * caller can call bump first and fall back to insert when bump reports 0 changed rows. How IGNORE
 * and REPLACE act depends on the table's unique keys. Reads are one-shot lists (all, own) or Flows
 * (watch, forBook) that run again whenever reading_log changes.
 */
package uk.jj.shelfmark.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.util.CursorUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class ReadLogDao_Impl implements ReadLogDao {
  // The database every statement and transaction in this class runs against.
  private final RoomDatabase __db;

  // Single-row adapter used by insert; it leaves an existing row with a clashing key untouched.
  private final EntityInsertionAdapter<ReadEntry> __insertionAdapterOfReadEntry;

  // Second adapter for the same entity, differing only in OR REPLACE; put uses it for batches.
  private final EntityInsertionAdapter<ReadEntry> __insertionAdapterOfReadEntry_1;

  // Compiles the UPDATE once and hands out a reusable statement; each acquire must be paired with
  // a release, which bump does in its finally block.
  private final SharedSQLiteStatement __preparedStmtOfBump;

  public ReadLogDao_Impl(final RoomDatabase db) {
    this.__db = db;
    this.__insertionAdapterOfReadEntry = new EntityInsertionAdapter<ReadEntry>(db) {
      @Override
      public String createQuery() {
        // OR IGNORE skips a conflicting row silently instead of throwing. Since insert returns
        // Unit, the caller cannot tell whether a row was written.
        return "INSERT OR IGNORE INTO `reading_log` (`day`,`hour`,`md5`,`device`,`seconds`,`words`,`pages`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final ReadEntry entity) {
        statement.bindString(1, entity.getDay());
        // The hour is bound as a long and read back with getInt in the read paths.
        statement.bindLong(2, entity.getHour());
        statement.bindString(3, entity.getMd5());
        statement.bindString(4, entity.getDevice());
        statement.bindLong(5, entity.getSeconds());
        statement.bindLong(6, entity.getWords());
        statement.bindLong(7, entity.getPages());
      }
    };
    this.__insertionAdapterOfReadEntry_1 = new EntityInsertionAdapter<ReadEntry>(db) {
      @Override
      public String createQuery() {
        // OR REPLACE overwrites the counters instead of adding to them. Example: a stored row with
        // 120 seconds, put again with 30, ends up with 30.
        return "INSERT OR REPLACE INTO `reading_log` (`day`,`hour`,`md5`,`device`,`seconds`,`words`,`pages`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final ReadEntry entity) {
        statement.bindString(1, entity.getDay());
        statement.bindLong(2, entity.getHour());
        statement.bindString(3, entity.getMd5());
        statement.bindString(4, entity.getDevice());
        statement.bindLong(5, entity.getSeconds());
        statement.bindLong(6, entity.getWords());
        statement.bindLong(7, entity.getPages());
      }
    };
    this.__preparedStmtOfBump = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        // The deltas are added inside SQLite, so no prior read is needed. A row matches only when
        // all four of day, hour, md5 and device are equal. Example: a row with 120 seconds bumped
        // by 30 becomes 150; if no row matches, nothing changes.
        final String _query = "UPDATE reading_log SET seconds = seconds + ?, words = words + ?, pages = pages + ? WHERE day = ? AND hour = ? AND md5 = ? AND device = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final ReadEntry entry,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        __db.beginTransaction();
        try {
          // Wrapped in a transaction so the single insert either commits fully or rolls back.
          __insertionAdapterOfReadEntry.insert(entry);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object put(final List<ReadEntry> entries,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        __db.beginTransaction();
        try {
          // Runs the statement once per entry within this one transaction, so a failure partway
          // through rolls back the whole batch; an empty list commits nothing.
          __insertionAdapterOfReadEntry_1.insert(entries);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object bump(final String day, final int hour, final String md5,
      final String device, final int seconds, final int words, final int pages,
      final Continuation<? super Integer> $completion) {
    // The result is the number of rows executeUpdateDelete changed: 0 means no row has that key
    // yet.
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() {
        // Binding happens after acquire and before execution; the statement goes back for reuse
        // only in the outer finally.
        final SupportSQLiteStatement _stmt = __preparedStmtOfBump.acquire();
        int _argIndex = 1;
        // Placeholders are filled in SQL order: first the three deltas, then the four key columns
        // of the WHERE clause.
        _stmt.bindLong(_argIndex, seconds);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, words);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, pages);
        _argIndex = 4;
        _stmt.bindString(_argIndex, day);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, hour);
        _argIndex = 6;
        _stmt.bindString(_argIndex, md5);
        _argIndex = 7;
        _stmt.bindString(_argIndex, device);
        // The outer try makes sure the statement is released even if beginTransaction or the
        // update throws; the inner try ends the transaction and rolls back on failure.
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfBump.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object all(final Continuation<? super List<ReadEntry>> $completion) {
    // Every row of the table with no filter and no ORDER BY.
    final String _sql = "SELECT * FROM reading_log";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ReadEntry>>() {
      @Override
      public List<ReadEntry> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
          final int _cursorIndexOfHour = CursorUtil.getColumnIndexOrThrow(_cursor, "hour");
          final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
          final int _cursorIndexOfDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "device");
          final int _cursorIndexOfSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "seconds");
          final int _cursorIndexOfWords = CursorUtil.getColumnIndexOrThrow(_cursor, "words");
          final int _cursorIndexOfPages = CursorUtil.getColumnIndexOrThrow(_cursor, "pages");
          final List<ReadEntry> _result = new ArrayList<ReadEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ReadEntry _item;
            final String _tmpDay;
            _tmpDay = _cursor.getString(_cursorIndexOfDay);
            final int _tmpHour;
            _tmpHour = _cursor.getInt(_cursorIndexOfHour);
            final String _tmpMd5;
            _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
            final String _tmpDevice;
            _tmpDevice = _cursor.getString(_cursorIndexOfDevice);
            final int _tmpSeconds;
            // The counters are read as int, matching the int fields of ReadEntry.
            _tmpSeconds = _cursor.getInt(_cursorIndexOfSeconds);
            final int _tmpWords;
            _tmpWords = _cursor.getInt(_cursorIndexOfWords);
            final int _tmpPages;
            _tmpPages = _cursor.getInt(_cursorIndexOfPages);
            _item = new ReadEntry(_tmpDay,_tmpHour,_tmpMd5,_tmpDevice,_tmpSeconds,_tmpWords,_tmpPages);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<ReadEntry>> watch() {
    // Emits the full table again after any write to reading_log.
    final String _sql = "SELECT * FROM reading_log";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"reading_log"}, new Callable<List<ReadEntry>>() {
      @Override
      public List<ReadEntry> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
          final int _cursorIndexOfHour = CursorUtil.getColumnIndexOrThrow(_cursor, "hour");
          final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
          final int _cursorIndexOfDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "device");
          final int _cursorIndexOfSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "seconds");
          final int _cursorIndexOfWords = CursorUtil.getColumnIndexOrThrow(_cursor, "words");
          final int _cursorIndexOfPages = CursorUtil.getColumnIndexOrThrow(_cursor, "pages");
          final List<ReadEntry> _result = new ArrayList<ReadEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ReadEntry _item;
            final String _tmpDay;
            _tmpDay = _cursor.getString(_cursorIndexOfDay);
            final int _tmpHour;
            _tmpHour = _cursor.getInt(_cursorIndexOfHour);
            final String _tmpMd5;
            _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
            final String _tmpDevice;
            _tmpDevice = _cursor.getString(_cursorIndexOfDevice);
            final int _tmpSeconds;
            _tmpSeconds = _cursor.getInt(_cursorIndexOfSeconds);
            final int _tmpWords;
            _tmpWords = _cursor.getInt(_cursorIndexOfWords);
            final int _tmpPages;
            _tmpPages = _cursor.getInt(_cursorIndexOfPages);
            _item = new ReadEntry(_tmpDay,_tmpHour,_tmpMd5,_tmpDevice,_tmpSeconds,_tmpWords,_tmpPages);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // Released only when the Flow's callable is finalized, because each invalidation re-runs
        // this statement.
        _statement.release();
      }
    });
  }

  @Override
  public Flow<ReadTotals> forBook(final String md5) {
    // COALESCE turns NULL sums into 0 for a book with no rows. An aggregate without GROUP BY
    // always yields one row, so an unread book gives 0, 0, 0. Example: rows of 300 and 120 seconds
    // give seconds 420.
    final String _sql = "SELECT COALESCE(SUM(seconds), 0) AS seconds, COALESCE(SUM(words), 0) AS words, COALESCE(SUM(pages), 0) AS pages FROM reading_log WHERE md5 = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, md5);
    // Observes the whole reading_log table, so the totals are recomputed after a write to any
    // book, not just this md5.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"reading_log"}, new Callable<ReadTotals>() {
      @Override
      public ReadTotals call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final ReadTotals _result;
          // Columns are read by position in select order: seconds, words, pages.
          if (_cursor.moveToFirst()) {
            final int _tmpSeconds;
            _tmpSeconds = _cursor.getInt(0);
            final int _tmpWords;
            _tmpWords = _cursor.getInt(1);
            final int _tmpPages;
            _tmpPages = _cursor.getInt(2);
            _result = new ReadTotals(_tmpSeconds,_tmpWords,_tmpPages);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object own(final String device, final String fromDay,
      final Continuation<? super List<ReadEntry>> $completion) {
    // The day comparison is a text comparison, so it follows calendar order only when day strings
    // sort lexically, as zero-padded year-first forms do.
    final String _sql = "SELECT * FROM reading_log WHERE device = ? AND day >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, device);
    _argIndex = 2;
    _statement.bindString(_argIndex, fromDay);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ReadEntry>>() {
      @Override
      public List<ReadEntry> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
          final int _cursorIndexOfHour = CursorUtil.getColumnIndexOrThrow(_cursor, "hour");
          final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
          final int _cursorIndexOfDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "device");
          final int _cursorIndexOfSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "seconds");
          final int _cursorIndexOfWords = CursorUtil.getColumnIndexOrThrow(_cursor, "words");
          final int _cursorIndexOfPages = CursorUtil.getColumnIndexOrThrow(_cursor, "pages");
          final List<ReadEntry> _result = new ArrayList<ReadEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ReadEntry _item;
            final String _tmpDay;
            _tmpDay = _cursor.getString(_cursorIndexOfDay);
            final int _tmpHour;
            _tmpHour = _cursor.getInt(_cursorIndexOfHour);
            final String _tmpMd5;
            _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
            final String _tmpDevice;
            _tmpDevice = _cursor.getString(_cursorIndexOfDevice);
            final int _tmpSeconds;
            _tmpSeconds = _cursor.getInt(_cursorIndexOfSeconds);
            final int _tmpWords;
            _tmpWords = _cursor.getInt(_cursorIndexOfWords);
            final int _tmpPages;
            _tmpPages = _cursor.getInt(_cursorIndexOfPages);
            _item = new ReadEntry(_tmpDay,_tmpHour,_tmpMd5,_tmpDevice,_tmpSeconds,_tmpWords,_tmpPages);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released once the rows are copied, because this query is not re-run.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns no converters because every column is a String or an integer bound directly.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
