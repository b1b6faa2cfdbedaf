/*
 * Maps the collections and collection_books tables to BookCollection and CollectionBook objects
 * for coroutine and Flow callers, with every call going through the one RoomDatabase passed to the
 * constructor. The constructor builds two insertion adapters, and each upsert runs one INSERT OR
 * REPLACE inside its own transaction, so a row that clashes with an existing key replaces it. No
 * method here removes rows: the deleted flag is stored as 0 or 1, watch and counts leave flagged
 * rows out, and the IncludingDeleted reads return every row. One-shot reads release their query
 * when they finish, while Flow reads keep theirs until finalize, because the Flow runs the same
 * query again whenever an observed table changes.
 */
package uk.jj.shelfmark.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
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
public final class CollectionDao_Impl implements CollectionDao {
  // Shared by every method; the adapters are bound to it as well, so all reads and writes use the
  // same database.
  private final RoomDatabase __db;

  // Used only by upsert(BookCollection); its bind order must match the column list in its query,
  // position by position.
  private final EntityInsertionAdapter<BookCollection> __insertionAdapterOfBookCollection;

  private final EntityInsertionAdapter<CollectionBook> __insertionAdapterOfCollectionBook;

  public CollectionDao_Impl(final RoomDatabase db) {
    this.__db = db;
    this.__insertionAdapterOfBookCollection = new EntityInsertionAdapter<BookCollection>(db) {
      @Override
      public String createQuery() {
        // OR REPLACE deletes any row that conflicts on a unique key and inserts the new one, so
        // this single statement both creates a collection and updates its name, time or deleted
        // flag.
        return "INSERT OR REPLACE INTO `collections` (`id`,`name`,`modifiedAt`,`deleted`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final BookCollection entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindLong(3, entity.getModifiedAt());
        // SQLite has no boolean type, so the flag is stored as 1 or 0; the read paths turn any
        // non-zero value back into true.
        final int _tmp = entity.getDeleted() ? 1 : 0;
        statement.bindLong(4, _tmp);
      }
    };
    this.__insertionAdapterOfCollectionBook = new EntityInsertionAdapter<CollectionBook>(db) {
      @Override
      public String createQuery() {
        // Links a book (by md5) to a collection; replacing on conflict lets the same call re-add a
        // link or mark it deleted, overwriting the earlier row rather than adding a second one.
        return "INSERT OR REPLACE INTO `collection_books` (`collectionId`,`md5`,`modifiedAt`,`deleted`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final CollectionBook entity) {
        statement.bindString(1, entity.getCollectionId());
        statement.bindString(2, entity.getMd5());
        statement.bindLong(3, entity.getModifiedAt());
        final int _tmp = entity.getDeleted() ? 1 : 0;
        statement.bindLong(4, _tmp);
      }
    };
  }

  @Override
  public Object upsert(final BookCollection collection,
      final Continuation<? super Unit> $completion) {
    // The true flag runs the callable on Room's transaction executor; the begin, mark-successful
    // and end steps inside then commit the insert only if it returns without throwing.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        __db.beginTransaction();
        try {
          __insertionAdapterOfBookCollection.insert(collection);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Runs even when insert throws; if setTransactionSuccessful was never reached, ending
          // the transaction rolls the write back.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsert(final CollectionBook collectionBook,
      final Continuation<? super Unit> $completion) {
    // Same commit and rollback pattern as the BookCollection upsert, applied to the link table.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        __db.beginTransaction();
        try {
          __insertionAdapterOfCollectionBook.insert(collectionBook);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<BookCollection>> watch() {
    // COLLATE NOCASE makes names that differ only in letter case sort together, with SQLite
    // folding ASCII letters only; soft-deleted collections are left out.
    final String _sql = "SELECT * FROM collections WHERE deleted = 0 ORDER BY name COLLATE NOCASE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The Flow observes only the collections table, so link changes in collection_books do not
    // make it emit a new list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"collections"}, new Callable<List<BookCollection>>() {
      @Override
      public List<BookCollection> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name because the query uses SELECT *; a missing column throws
          // instead of reading the wrong index.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          // Sized to the row count so the list does not have to grow while rows are copied.
          final List<BookCollection> _result = new ArrayList<BookCollection>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BookCollection _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final long _tmpModifiedAt;
            _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            // Because the query keeps only deleted = 0 rows, this comes out false for every item
            // in this list.
            _tmpDeleted = _tmp != 0;
            _item = new BookCollection(_tmpId,_tmpName,_tmpModifiedAt,_tmpDeleted);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // The statement is released only when the callable is finalized, not after each call,
        // because every table change re-runs this same statement.
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<NameCount>> counts() {
    // Aliasing collectionId as name lets rows map onto NameCount. Only live links are counted, and
    // a collection with none gets no row rather than a zero. Example: links (A,x), (A,y) and a
    // deleted (B,x) give one row, A with 2.
    final String _sql = "SELECT collectionId AS name, COUNT(*) AS n FROM collection_books WHERE deleted = 0 GROUP BY collectionId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"collection_books"}, new Callable<List<NameCount>>() {
      @Override
      public List<NameCount> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<NameCount> _result = new ArrayList<NameCount>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NameCount _item;
            final String _tmpName;
            // Read by position because the select lists exactly two columns in a fixed order: the
            // id, then the count.
            _tmpName = _cursor.getString(0);
            final int _tmpN;
            _tmpN = _cursor.getInt(1);
            _item = new NameCount(_tmpName,_tmpN);
            _result.add(_item);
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
  public Object idsForBook(final String md5,
      final Continuation<? super List<String>> $completion) {
    // Lists the ids of every collection that holds this book through a link that is not marked
    // deleted.
    final String _sql = "SELECT collectionId FROM collection_books WHERE md5 = ? AND deleted = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, md5);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      public List<String> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // A one-shot query is never re-run, so it is released as soon as the cursor is closed.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object allIncludingDeleted(
      final Continuation<? super List<BookCollection>> $completion) {
    // Includes soft-deleted collections. With no ORDER BY, row order is whatever SQLite returns.
    final String _sql = "SELECT * FROM collections";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<BookCollection>>() {
      @Override
      public List<BookCollection> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final List<BookCollection> _result = new ArrayList<BookCollection>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BookCollection _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final long _tmpModifiedAt;
            _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp != 0;
            _item = new BookCollection(_tmpId,_tmpName,_tmpModifiedAt,_tmpDeleted);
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
  public Object allLinksIncludingDeleted(
      final Continuation<? super List<CollectionBook>> $completion) {
    // Returns every link row, including those marked deleted, in no particular order.
    final String _sql = "SELECT * FROM collection_books";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CollectionBook>>() {
      @Override
      public List<CollectionBook> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCollectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "collectionId");
          final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
          final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final List<CollectionBook> _result = new ArrayList<CollectionBook>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CollectionBook _item;
            final String _tmpCollectionId;
            _tmpCollectionId = _cursor.getString(_cursorIndexOfCollectionId);
            final String _tmpMd5;
            _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
            final long _tmpModifiedAt;
            _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp != 0;
            _item = new CollectionBook(_tmpCollectionId,_tmpMd5,_tmpModifiedAt,_tmpDeleted);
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

  // Returns no converters because every column is bound and read directly as a String, a long or a
  // 0/1 integer.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
