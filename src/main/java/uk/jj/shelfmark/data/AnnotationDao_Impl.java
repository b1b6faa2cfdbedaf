/*
 * Reads and writes rows of the annotations table in a Room database, turning each row's twelve
 * columns into an Annotation object. The one-shot reads (forBook, allIncludingDeleted, byId) and
 * the write (upsert) take a Continuation and run their Callable through CoroutinesRoom.execute, so
 * callers suspend until the result is ready. hub and watchForBook instead return Flows that run
 * their query again whenever a listed table changes. All of them share the single RoomDatabase in
 * __db, and the insertion adapter built in the constructor is the only write path. Deletion is a
 * stored flag: forBook, hub and watchForBook skip flagged rows, while byId and allIncludingDeleted
 * return them too.
 */
package uk.jj.shelfmark.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public final class AnnotationDao_Impl implements AnnotationDao {
  /**
   * Every query and the transaction in upsert run against this database; it is also handed to the
   * insertion adapter, which prepares its statement on the same database.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by every upsert call; its bind and createQuery
   * methods together decide which value lands in which column.
   */
  private final EntityInsertionAdapter<Annotation> __insertionAdapterOfAnnotation;

  public AnnotationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAnnotation = new EntityInsertionAdapter<Annotation>(__db) {
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final Annotation value) {
        // Bind positions 1 to 12 must follow the column list in createQuery exactly; reordering
        // one without the other would silently store values in the wrong columns. Every text field
        // is bound with bindString and no null branch, so the entity is treated as never holding
        // null in these fields.
        statement.bindString(1, value.getId());
        statement.bindString(2, value.getMd5());
        statement.bindString(3, value.getKind());
        statement.bindString(4, value.getCfi());
        statement.bindString(5, value.getColor());
        statement.bindString(6, value.getText());
        statement.bindString(7, value.getNote());
        statement.bindString(8, value.getChapter());
        // Progress is held as a float and widened to a double for SQLite; the read paths narrow it
        // back with getFloat.
        statement.bindDouble(9, value.getProgress());
        statement.bindLong(10, value.getCreatedAt());
        statement.bindLong(11, value.getModifiedAt());
        // The boolean is stored as 1 or 0; reads turn it back with a test against zero, so any
        // nonzero stored value reads as deleted.
        final int _tmp = value.getDeleted() ? 1 : 0;
        statement.bindLong(12, _tmp);
      }

      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE means that when a new row collides with an existing one on a
        // uniqueness constraint, SQLite removes the old row and inserts this one, so the same call
        // both creates and overwrites an annotation.
        return "INSERT OR REPLACE INTO `annotations` (`id`,`md5`,`kind`,`cfi`,`color`,`text`,`note`,`chapter`,`progress`,`createdAt`,`modifiedAt`,`deleted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
  }

  /**
   * Every column maps directly to a string, number or boolean, so no type converters are needed.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Returns the annotations of one book that are not flagged deleted, ordered by reading position
   * and then by creation time. Example: rows at progress 0.2 created at 5, progress 0.2 created at
   * 3 and progress 0.1 come back as 0.1, then 0.2 at 3, then 0.2 at 5.
   */
  @Override
  public Object forBook(final String md5,
      final Continuation<? super List<Annotation>> $completion) {
    final String _sql = "SELECT * FROM annotations WHERE md5 = ? AND deleted = 0 ORDER BY progress, createdAt";
    // The statement comes from Room's pool with room for one argument; it must go back to the
    // pool, which the finally block does once the query has run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, md5);
    // The signal lets a cancelled coroutine abort the running query instead of waiting for it to
    // finish.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    // The false argument means the query runs without opening a transaction, which a single read
    // does not need.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Annotation>>() {
      @Override
      @NonNull
      public List<Annotation> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop, rather than for every
          // row; a missing column throws here instead of yielding misread data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfCfi = CursorUtil.getColumnIndexOrThrow(_cursor, "cfi");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          // Sizing the list to the row count up front avoids repeated growth while rows are added.
          final List<Annotation> _result = new ArrayList<Annotation>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Annotation _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpMd5;
            _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpCfi;
            _tmpCfi = _cursor.getString(_cursorIndexOfCfi);
            final String _tmpColor;
            _tmpColor = _cursor.getString(_cursorIndexOfColor);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final String _tmpChapter;
            _tmpChapter = _cursor.getString(_cursorIndexOfChapter);
            final float _tmpProgress;
            _tmpProgress = _cursor.getFloat(_cursorIndexOfProgress);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpModifiedAt;
            _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp != 0;
            // Arguments go in the order of the Annotation constructor, which mirrors the column
            // order used by the insertion adapter.
            _item = new Annotation(_tmpId,_tmpMd5,_tmpKind,_tmpCfi,_tmpColor,_tmpText,_tmpNote,_tmpChapter,_tmpProgress,_tmpCreatedAt,_tmpModifiedAt,_tmpDeleted);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the statement in finally returns both even when
          // reading a row throws; the statement is single-use here because it is released after
          // this one run.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns every row with no deleted filter and no ORDER BY, so flagged annotations are included
   * and the order is whatever SQLite yields.
   */
  @Override
  public Object allIncludingDeleted(final Continuation<? super List<Annotation>> $completion) {
    final String _sql = "SELECT * FROM annotations";
    // No arguments are bound, so the pooled statement is acquired with a count of zero.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Annotation>>() {
      @Override
      @NonNull
      public List<Annotation> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfCfi = CursorUtil.getColumnIndexOrThrow(_cursor, "cfi");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final List<Annotation> _result = new ArrayList<Annotation>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Annotation _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpMd5;
            _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpCfi;
            _tmpCfi = _cursor.getString(_cursorIndexOfCfi);
            final String _tmpColor;
            _tmpColor = _cursor.getString(_cursorIndexOfColor);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final String _tmpChapter;
            _tmpChapter = _cursor.getString(_cursorIndexOfChapter);
            final float _tmpProgress;
            _tmpProgress = _cursor.getFloat(_cursorIndexOfProgress);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpModifiedAt;
            _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp != 0;
            _item = new Annotation(_tmpId,_tmpMd5,_tmpKind,_tmpCfi,_tmpColor,_tmpText,_tmpNote,_tmpChapter,_tmpProgress,_tmpCreatedAt,_tmpModifiedAt,_tmpDeleted);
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

  /**
   * Looks up one annotation by id without checking the deleted flag, so a flagged annotation still
   * comes back, with deleted set to true.
   */
  @Override
  public Object byId(final String id, final Continuation<? super Annotation> $completion) {
    final String _sql = "SELECT * FROM annotations WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Annotation>() {
      @Override
      @Nullable
      public Annotation call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfCfi = CursorUtil.getColumnIndexOrThrow(_cursor, "cfi");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final Annotation _result;
          // Only the first row is read; an empty result makes moveToFirst false and the method
          // returns null, which callers must handle.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpMd5;
            _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpCfi;
            _tmpCfi = _cursor.getString(_cursorIndexOfCfi);
            final String _tmpColor;
            _tmpColor = _cursor.getString(_cursorIndexOfColor);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final String _tmpChapter;
            _tmpChapter = _cursor.getString(_cursorIndexOfChapter);
            final float _tmpProgress;
            _tmpProgress = _cursor.getFloat(_cursorIndexOfProgress);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpModifiedAt;
            _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp != 0;
            _result = new Annotation(_tmpId,_tmpMd5,_tmpKind,_tmpCfi,_tmpColor,_tmpText,_tmpNote,_tmpChapter,_tmpProgress,_tmpCreatedAt,_tmpModifiedAt,_tmpDeleted);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Writes one annotation through the insertion adapter, inserting it or replacing an existing row
   * that collides with it.
   */
  @Override
  public Object upsert(final Annotation annotation,
      final Continuation<? super Unit> $completion) {
    // The true argument asks Room to run the callable in its transaction context; no cancellation
    // signal is passed, so a started write is not aborted.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction in finally
        // rolls the write back, so a failed upsert leaves the table unchanged.
        __db.beginTransaction();
        try {
          __insertionAdapterOfAnnotation.insert(annotation);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Streams every non-deleted annotation across all books, most recently modified first, each
   * paired with the title and author of its book.
   */
  @Override
  @NonNull
  public Flow<List<AnnotationWithBook>> hub() {
    // Title and author come from correlated subqueries with LIMIT 1 rather than a join. An
    // annotation whose md5 matches no book row still appears, with null title and author; if two
    // book rows share an md5, the annotation still appears once, taking the title from one of
    // them, and without an ORDER BY which one is not fixed.
    final String _sql = "SELECT a.*, (SELECT b.title FROM books b WHERE b.md5 = a.md5 LIMIT 1) AS title, (SELECT b.author FROM books b WHERE b.md5 = a.md5 LIMIT 1) AS author FROM annotations a WHERE a.deleted = 0 ORDER BY a.modifiedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Listing both tables makes the Flow run the query again when either one changes, so renaming
    // a book refreshes the titles shown next to its annotations.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"books","annotations"}, new Callable<List<AnnotationWithBook>>() {
      @Override
      @NonNull
      public List<AnnotationWithBook> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The subquery aliases title and author are looked up alongside the twelve annotation
          // columns.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfCfi = CursorUtil.getColumnIndexOrThrow(_cursor, "cfi");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
          final List<AnnotationWithBook> _result = new ArrayList<AnnotationWithBook>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AnnotationWithBook _item;
            final Annotation _tmpAnnotation;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpMd5;
            _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpCfi;
            _tmpCfi = _cursor.getString(_cursorIndexOfCfi);
            final String _tmpColor;
            _tmpColor = _cursor.getString(_cursorIndexOfColor);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final String _tmpChapter;
            _tmpChapter = _cursor.getString(_cursorIndexOfChapter);
            final float _tmpProgress;
            _tmpProgress = _cursor.getFloat(_cursorIndexOfProgress);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpModifiedAt;
            _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp != 0;
            _tmpAnnotation = new Annotation(_tmpId,_tmpMd5,_tmpKind,_tmpCfi,_tmpColor,_tmpText,_tmpNote,_tmpChapter,_tmpProgress,_tmpCreatedAt,_tmpModifiedAt,_tmpDeleted);
            final String _tmpTitle;
            // A null here means the subquery found no matching book, so the title is left null
            // instead of being read as a string.
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpAuthor;
            if (_cursor.isNull(_cursorIndexOfAuthor)) {
              _tmpAuthor = null;
            } else {
              _tmpAuthor = _cursor.getString(_cursorIndexOfAuthor);
            }
            _item = new AnnotationWithBook(_tmpAnnotation,_tmpTitle,_tmpAuthor);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Each run of the Flow closes only its cursor; the statement stays bound so later runs
          // can reuse it.
          _cursor.close();
        }
      }

      // The pooled statement is released only when this callable is garbage collected, so it stays
      // held for as long as the Flow's callable lives.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Streams the same rows as forBook for one book and emits a fresh list after each change to the
   * annotations table; changes to the books table do not trigger a rerun here.
   */
  @Override
  @NonNull
  public Flow<List<Annotation>> watchForBook(@NonNull final String md5) {
    final String _sql = "SELECT * FROM annotations WHERE md5 = ? AND deleted = 0 ORDER BY progress, createdAt";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The md5 is bound once when the Flow is created, and every rerun queries that same book.
    _statement.bindString(_argIndex, md5);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"annotations"}, new Callable<List<Annotation>>() {
      @Override
      @NonNull
      public List<Annotation> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfCfi = CursorUtil.getColumnIndexOrThrow(_cursor, "cfi");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          // Each rerun builds a new list sized to the current row count, so collectors get a
          // separate list per emission.
          final List<Annotation> _result = new ArrayList<Annotation>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Annotation _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpMd5;
            _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpCfi;
            _tmpCfi = _cursor.getString(_cursorIndexOfCfi);
            final String _tmpColor;
            _tmpColor = _cursor.getString(_cursorIndexOfColor);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final String _tmpChapter;
            _tmpChapter = _cursor.getString(_cursorIndexOfChapter);
            final float _tmpProgress;
            _tmpProgress = _cursor.getFloat(_cursorIndexOfProgress);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpModifiedAt;
            _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp != 0;
            _item = new Annotation(_tmpId,_tmpMd5,_tmpKind,_tmpCfi,_tmpColor,_tmpText,_tmpNote,_tmpChapter,_tmpProgress,_tmpCreatedAt,_tmpModifiedAt,_tmpDeleted);
            _result.add(_item);
          }
          return _result;
        } finally {
          // As in hub, the statement is kept across reruns and released only in finalize.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
