/*
 * Reads and writes book rows for the DAO interface on Room. Every SQL text is put together from
 * the shared condition strings and handed to query(), which binds the arguments in the order their
 * ? marks appear, so an argument list must follow the order of the text. Each read then goes one
 * of two ways: once() for a single suspend read, or watching() for a Flow that runs again whenever
 * the observed tables change. Row mapping is done by the Reader constants, and writes go through
 * the Room adapters or through write(), each in its own transaction.
 */
package uk.jj.shelfmark.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Reads and writes book rows. Every query that yields Book selects all forty-one columns and maps
 * them through bookFrom, so a new Book field must be bound in bindBook and read there too.
 * Lists for the screens leave hidden books out, and a showPdfs of false leaves PDFs out, through
 * VISIBLE, whose one ? takes showPdfs.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class BookDao_Impl implements BookDao {
  // Binding showPdfs as 1 makes the bracket true for every row, so only hidden books drop out.
  // Binding 0 also drops rows whose format is exactly 'pdf'. Whenever this is concatenated into a
  // query, the showPdfs argument must sit at the place of this ? in the argument list.
  private static final String VISIBLE = "hidden = 0 AND (? OR format != 'pdf')";

  // The first-pass queue: never looked up, and fewer than three failed tries.
  private static final String FIRST_PASS = "lookupState = 0 AND lookupTries < 3";

  // Books the first pass left weak, waiting for the second catalogue.
  private static final String SECOND_PASS = "lookupState = 4";

  // Both an empty catPath and the literal 'Unsorted' count as unsorted, so either stored form
  // matches.
  private static final String UNSORTED = "catPath IN ('', 'Unsorted')";

  // A built-in or hand-picked category is never looked up again.
  private static final String UNLOCKED = "catSource NOT IN (5, 9)";

  // Bisac.isWeak in SQL: no path, Unsorted, a single level, or a General leaf.
  private static final String WEAK = "(catPath IN ('', 'Unsorted') OR catPath NOT LIKE '% / %' OR catPath LIKE '% / General')";

  // BookQueries' text binds the named parameter :pdf, which SQLite numbers 1 when it comes first.
  private static final String SERIES_DUE = BookQueries.SERIES_DUE;

  // The table set watched by nearly every Flow here; any write to books re-runs those queries.
  private static final String[] BOOKS = new String[] {"books"};

  // The index of each name here is the index bookFrom reads through ix, and that index plus one is
  // the bind position in bindBook. Adding, removing or moving a name means changing all three
  // together.
  private static final String[] BOOK_COLUMNS = new String[] {"id", "md5", "title", "author", "series", "seriesIndex", "format", "path", "driveId", "fileName", "size", "fileMtime", "metaFromFile", "addedAt", "lastOpenedAt", "progress", "cfi", "posAt", "startedAt", "finishedAt", "finAt", "favorite", "favAt", "toRead", "toReadAt", "hidden", "coverPath", "coverUrl", "description", "year", "subjects", "catPath", "catSource", "catAt", "lookupState", "lookupTries", "publisherStyle", "pdfFast", "seriesSource", "seriesState", "seriesTries"};

  // The database every query, flow and transaction in this class runs against.
  private final RoomDatabase __db;

  // Inserts a whole Book through bindBook. insert() uses it inside its own transaction.
  private final EntityInsertionAdapter<Book> __insertionAdapterOfBook;

  // Deletes by id alone; no other field of the Book passed in is read.
  private final EntityDeletionOrUpdateAdapter<Book> __deletionAdapterOfBook;

  // Rewrites all forty-one columns of the row whose id matches the Book's id.
  private final EntityDeletionOrUpdateAdapter<Book> __updateAdapterOfBook;

  // The three adapters each capture db, so they share the same connection pool and transaction
  // state as the queries below.
  public BookDao_Impl(final RoomDatabase db) {
    this.__db = db;
    this.__insertionAdapterOfBook = new EntityInsertionAdapter<Book>(db) {
      @Override
      public String createQuery() {
        // nullif turns the default id of 0 into NULL, so SQLite picks the next id.
        return "INSERT OR ABORT INTO `books` (`id`,`md5`,`title`,`author`,`series`,`seriesIndex`,`format`,`path`,`driveId`,`fileName`,`size`,`fileMtime`,`metaFromFile`,`addedAt`,`lastOpenedAt`,`progress`,`cfi`,`posAt`,`startedAt`,`finishedAt`,`finAt`,`favorite`,`favAt`,`toRead`,`toReadAt`,`hidden`,`coverPath`,`coverUrl`,`description`,`year`,`subjects`,`catPath`,`catSource`,`catAt`,`lookupState`,`lookupTries`,`publisherStyle`,`pdfFast`,`seriesSource`,`seriesState`,`seriesTries`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Book entity) {
        // Position 1 receives the Book's id, which the nullif in the SQL turns into NULL when it
        // is 0.
        bindBook(statement, entity);
      }
    };
    this.__deletionAdapterOfBook = new EntityDeletionOrUpdateAdapter<Book>(db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `books` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Book entity) {
        // The only placeholder in the delete text is the id, at position 1.
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfBook = new EntityDeletionOrUpdateAdapter<Book>(db) {
      @Override
      public String createQuery() {
        // SET id = ? is bound to the row's own id, so the key keeps its value while every other
        // column is overwritten.
        return "UPDATE OR ABORT `books` SET `id` = ?,`md5` = ?,`title` = ?,`author` = ?,`series` = ?,`seriesIndex` = ?,`format` = ?,`path` = ?,`driveId` = ?,`fileName` = ?,`size` = ?,`fileMtime` = ?,`metaFromFile` = ?,`addedAt` = ?,`lastOpenedAt` = ?,`progress` = ?,`cfi` = ?,`posAt` = ?,`startedAt` = ?,`finishedAt` = ?,`finAt` = ?,`favorite` = ?,`favAt` = ?,`toRead` = ?,`toReadAt` = ?,`hidden` = ?,`coverPath` = ?,`coverUrl` = ?,`description` = ?,`year` = ?,`subjects` = ?,`catPath` = ?,`catSource` = ?,`catAt` = ?,`lookupState` = ?,`lookupTries` = ?,`publisherStyle` = ?,`pdfFast` = ?,`seriesSource` = ?,`seriesState` = ?,`seriesTries` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Book entity) {
        bindBook(statement, entity);
        // bindBook fills positions 1 to 41, so the WHERE id placeholder is the 42nd.
        statement.bindLong(42, entity.getId());
      }
    };
  }

  /** Binds the forty-one columns at positions 1 to 41, in BOOK_COLUMNS order. */
  private static void bindBook(final SupportSQLiteStatement statement, final Book value) {
    // Nullable fields are checked and bound as NULL; every other field is bound directly with the
    // setter for its SQL type.
    statement.bindLong(1, value.getId());
    statement.bindString(2, value.getMd5());
    statement.bindString(3, value.getTitle());
    statement.bindString(4, value.getAuthor());
    statement.bindString(5, value.getSeries());
    // A missing series number is stored as NULL, not 0, which is why the series queries filter on
    // seriesIndex IS NOT NULL.
    if (value.getSeriesIndex() == null) {
      statement.bindNull(6);
    } else {
      statement.bindDouble(6, value.getSeriesIndex());
    }
    statement.bindString(7, value.getFormat());
    if (value.getPath() == null) {
      statement.bindNull(8);
    } else {
      statement.bindString(8, value.getPath());
    }
    if (value.getDriveId() == null) {
      statement.bindNull(9);
    } else {
      statement.bindString(9, value.getDriveId());
    }
    statement.bindString(10, value.getFileName());
    statement.bindLong(11, value.getSize());
    statement.bindLong(12, value.getFileMtime());
    // Booleans are stored as 1 or 0, and bookFrom reads them back as non-zero means true.
    statement.bindLong(13, value.getMetaFromFile() ? 1 : 0);
    statement.bindLong(14, value.getAddedAt());
    statement.bindLong(15, value.getLastOpenedAt());
    statement.bindDouble(16, value.getProgress());
    if (value.getCfi() == null) {
      statement.bindNull(17);
    } else {
      statement.bindString(17, value.getCfi());
    }
    statement.bindLong(18, value.getPosAt());
    statement.bindLong(19, value.getStartedAt());
    statement.bindLong(20, value.getFinishedAt());
    statement.bindLong(21, value.getFinAt());
    statement.bindLong(22, value.getFavorite() ? 1 : 0);
    statement.bindLong(23, value.getFavAt());
    statement.bindLong(24, value.getToRead() ? 1 : 0);
    statement.bindLong(25, value.getToReadAt());
    statement.bindLong(26, value.getHidden() ? 1 : 0);
    if (value.getCoverPath() == null) {
      statement.bindNull(27);
    } else {
      statement.bindString(27, value.getCoverPath());
    }
    if (value.getCoverUrl() == null) {
      statement.bindNull(28);
    } else {
      statement.bindString(28, value.getCoverUrl());
    }
    statement.bindString(29, value.getDescription());
    if (value.getYear() == null) {
      statement.bindNull(30);
    } else {
      statement.bindLong(30, value.getYear());
    }
    statement.bindString(31, value.getSubjects());
    statement.bindString(32, value.getCatPath());
    statement.bindLong(33, value.getCatSource());
    statement.bindLong(34, value.getCatAt());
    statement.bindLong(35, value.getLookupState());
    statement.bindLong(36, value.getLookupTries());
    statement.bindLong(37, value.getPublisherStyle() ? 1 : 0);
    statement.bindLong(38, value.getPdfFast() ? 1 : 0);
    statement.bindLong(39, value.getSeriesSource());
    statement.bindLong(40, value.getSeriesState());
    statement.bindLong(41, value.getSeriesTries());
  }

  // Looks up each column by name, so the column order of the SELECT does not matter. A result that
  // lacks any of the forty-one names throws. That is why every Book query selects * or b.*.
  private static int[] bookColumns(final Cursor cursor) {
    final int[] ix = new int[BOOK_COLUMNS.length];
    for (int i = 0; i < ix.length; i++) {
      ix[i] = CursorUtil.getColumnIndexOrThrow(cursor, BOOK_COLUMNS[i]);
    }
    return ix;
  }

  // ix[k] is the cursor index of BOOK_COLUMNS[k]. The values are passed to the Book constructor in
  // that same order, as bindBook writes them.
  private static Book bookFrom(final Cursor cursor, final int[] ix) {
    final long _tmpId = cursor.getLong(ix[0]);
    final String _tmpMd5 = cursor.getString(ix[1]);
    final String _tmpTitle = cursor.getString(ix[2]);
    final String _tmpAuthor = cursor.getString(ix[3]);
    final String _tmpSeries = cursor.getString(ix[4]);
    // Only the columns bound as possibly NULL are tested with isNull; the rest are read straight.
    final Double _tmpSeriesIndex = cursor.isNull(ix[5]) ? null : cursor.getDouble(ix[5]);
    final String _tmpFormat = cursor.getString(ix[6]);
    final String _tmpPath = cursor.isNull(ix[7]) ? null : cursor.getString(ix[7]);
    final String _tmpDriveId = cursor.isNull(ix[8]) ? null : cursor.getString(ix[8]);
    final String _tmpFileName = cursor.getString(ix[9]);
    final long _tmpSize = cursor.getLong(ix[10]);
    final long _tmpFileMtime = cursor.getLong(ix[11]);
    // Any non-zero integer reads as true, matching the 1 or 0 written by bindBook.
    final boolean _tmpMetaFromFile = cursor.getInt(ix[12]) != 0;
    final long _tmpAddedAt = cursor.getLong(ix[13]);
    final long _tmpLastOpenedAt = cursor.getLong(ix[14]);
    // progress is bound as a double but read back as a float.
    final float _tmpProgress = cursor.getFloat(ix[15]);
    final String _tmpCfi = cursor.isNull(ix[16]) ? null : cursor.getString(ix[16]);
    final long _tmpPosAt = cursor.getLong(ix[17]);
    final long _tmpStartedAt = cursor.getLong(ix[18]);
    final long _tmpFinishedAt = cursor.getLong(ix[19]);
    final long _tmpFinAt = cursor.getLong(ix[20]);
    final boolean _tmpFavorite = cursor.getInt(ix[21]) != 0;
    final long _tmpFavAt = cursor.getLong(ix[22]);
    final boolean _tmpToRead = cursor.getInt(ix[23]) != 0;
    final long _tmpToReadAt = cursor.getLong(ix[24]);
    final boolean _tmpHidden = cursor.getInt(ix[25]) != 0;
    final String _tmpCoverPath = cursor.isNull(ix[26]) ? null : cursor.getString(ix[26]);
    final String _tmpCoverUrl = cursor.isNull(ix[27]) ? null : cursor.getString(ix[27]);
    final String _tmpDescription = cursor.getString(ix[28]);
    final Integer _tmpYear = cursor.isNull(ix[29]) ? null : cursor.getInt(ix[29]);
    final String _tmpSubjects = cursor.getString(ix[30]);
    final String _tmpCatPath = cursor.getString(ix[31]);
    final int _tmpCatSource = cursor.getInt(ix[32]);
    final long _tmpCatAt = cursor.getLong(ix[33]);
    final int _tmpLookupState = cursor.getInt(ix[34]);
    final int _tmpLookupTries = cursor.getInt(ix[35]);
    final boolean _tmpPublisherStyle = cursor.getInt(ix[36]) != 0;
    final boolean _tmpPdfFast = cursor.getInt(ix[37]) != 0;
    final int _tmpSeriesSource = cursor.getInt(ix[38]);
    final int _tmpSeriesState = cursor.getInt(ix[39]);
    final int _tmpSeriesTries = cursor.getInt(ix[40]);
    return new Book(_tmpId,_tmpMd5,_tmpTitle,_tmpAuthor,_tmpSeries,_tmpSeriesIndex,_tmpFormat,_tmpPath,_tmpDriveId,_tmpFileName,_tmpSize,_tmpFileMtime,_tmpMetaFromFile,_tmpAddedAt,_tmpLastOpenedAt,_tmpProgress,_tmpCfi,_tmpPosAt,_tmpStartedAt,_tmpFinishedAt,_tmpFinAt,_tmpFavorite,_tmpFavAt,_tmpToRead,_tmpToReadAt,_tmpHidden,_tmpCoverPath,_tmpCoverUrl,_tmpDescription,_tmpYear,_tmpSubjects,_tmpCatPath,_tmpCatSource,_tmpCatAt,_tmpLookupState,_tmpLookupTries,_tmpPublisherStyle,_tmpPdfFast,_tmpSeriesSource,_tmpSeriesState,_tmpSeriesTries);
  }

  /** Turns an open cursor into a result; the cursor is closed by the caller. */
  private interface Reader<T> {
    /**
     * Called with the cursor positioned before the first row.
     */
    T read(Cursor cursor);
  }

  // Resolves the column indexes once per cursor and then maps each row in cursor order. An empty
  // result gives an empty list, not null.
  private static final Reader<List<Book>> BOOK_LIST = cursor -> {
    final int[] ix = bookColumns(cursor);
    final List<Book> _result = new ArrayList<Book>(cursor.getCount());
    while (cursor.moveToNext()) {
      _result.add(bookFrom(cursor, ix));
    }
    return _result;
  };

  // Only the first row is read; no row gives null.
  private static final Reader<Book> FIRST_BOOK = cursor ->
      cursor.moveToFirst() ? bookFrom(cursor, bookColumns(cursor)) : null;

  // A COUNT(*) always yields one row.
  private static final Reader<Integer> COUNT = cursor -> cursor.moveToFirst() ? cursor.getInt(0) : 0;

  // Reads by position, so a query that uses this must select the name first and the count second.
  private static final Reader<List<NameCount>> NAME_COUNTS = cursor -> {
    final List<NameCount> _result = new ArrayList<NameCount>(cursor.getCount());
    while (cursor.moveToNext()) {
      _result.add(new NameCount(cursor.getString(0), cursor.getInt(1)));
    }
    return _result;
  };

  // Positions 0, 1 and 2 must be the author text, its book count and its same-as-title count, as
  // AUTHOR_RAWS_SQL selects them.
  private static final Reader<List<AuthorRaw>> AUTHOR_RAWS = cursor -> {
    final List<AuthorRaw> _result = new ArrayList<AuthorRaw>(cursor.getCount());
    while (cursor.moveToNext()) {
      _result.add(new AuthorRaw(cursor.getString(0), cursor.getInt(1), cursor.getInt(2)));
    }
    return _result;
  };

  /**
   * Acquires a statement with one slot per argument and binds them in order: a Boolean as 1 or 0,
   * a Double as a real, any other number as a long, null as NULL.
   */
  private static RoomSQLiteQuery query(final String sql, final Object... args) {
    // The pooled statement is sized by args.length, so the number of ? in sql must equal the
    // number of arguments passed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, args.length);
    bindAll(_statement, args);
    return _statement;
  }

  // Bind positions are 1-based, so args[0] goes to position 1. For example, (true, 50) binds 1 at
  // position 1 and 50 at position 2.
  private static void bindAll(final SupportSQLiteProgram program, final Object[] args) {
    for (int i = 0; i < args.length; i++) {
      final Object arg = args[i];
      if (arg == null) {
        program.bindNull(i + 1);
      } else if (arg instanceof String) {
        program.bindString(i + 1, (String) arg);
      } else if (arg instanceof Boolean) {
        program.bindLong(i + 1, ((Boolean) arg) ? 1 : 0);
      } else if (arg instanceof Double || arg instanceof Float) {
        // A Float is widened to a double as well, so it is stored as a real.
        program.bindDouble(i + 1, ((Number) arg).doubleValue());
      } else {
        // Every other non-null argument is taken as a Number, so an Integer limit or a Long id is
        // bound with bindLong.
        program.bindLong(i + 1, ((Number) arg).longValue());
      }
    }
  }

  /** A one-shot read; the statement goes back to the pool when the cursor closes. */
  private <T> Object once(final RoomSQLiteQuery _statement, final Reader<T> reader,
      final Continuation<? super T> $completion) {
    // The signal lets Room cancel the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    // false means no transaction is opened, since a single SELECT does not need one.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<T>() {
      @Override
      public T call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return reader.read(_cursor);
        } finally {
          _cursor.close();
          // The statement is released only after the cursor is closed, because the cursor still
          // reads through it.
          _statement.release();
        }
      }
    }, $completion);
  }

  /** A read that runs again whenever one of the tables changes. */
  private <T> Flow<T> watching(final SupportSQLiteQuery _statement, final String[] tables,
      final Reader<T> reader) {
    // Room runs the callable once when the flow is collected and again after each change to one of
    // the tables.
    return CoroutinesRoom.createFlow(__db, false, tables, new Callable<T>() {
      @Override
      public T call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return reader.read(_cursor);
        } finally {
          // The cursor is closed after each run, but the statement is kept so the next run can
          // reuse its bindings.
          _cursor.close();
        }
      }

      // The statement serves every re-run of the flow, so it is released only on finalize.
      @Override
      protected void finalize() {
        if (_statement instanceof RoomSQLiteQuery) {
          ((RoomSQLiteQuery) _statement).release();
        }
      }
    });
  }

  /** An UPDATE run in its own transaction. */
  private Object write(final String sql, final Object[] args,
      final Continuation<? super Unit> $completion) {
    // true runs the callable on Room's transaction executor.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The SQL is compiled on each call, and the outer finally closes it whatever happens.
        final SupportSQLiteStatement _stmt = __db.compileStatement(sql);
        try {
          bindAll(_stmt, args);
          // Arguments are bound before the transaction opens; a bind failure therefore throws with
          // no transaction to undo.
          __db.beginTransaction();
          try {
            // The number of affected rows is not returned; a statement that matches no row
            // completes in the same way.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            // If executeUpdateDelete throws, setTransactionSuccessful is never reached, so ending
            // the transaction rolls the change back.
            __db.endTransaction();
          }
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  @Override
  public Object byPath(final String path, final Continuation<? super Book> $completion) {
    // Only the first matching row is returned, and null when no book has this path.
    return once(query("SELECT * FROM books WHERE path = ? LIMIT 1", path), FIRST_BOOK, $completion);
  }

  @Override
  public Object byMd5(final String md5, final Continuation<? super List<Book>> $completion) {
    // A list, because several rows can share an md5 (see identicalDuplicates).
    return once(query("SELECT * FROM books WHERE md5 = ?", md5), BOOK_LIST, $completion);
  }

  @Override
  public Object all(final Continuation<? super List<Book>> $completion) {
    return once(query("SELECT * FROM books"), BOOK_LIST, $completion);
  }

  @Override
  public Flow<List<BookLite>> lite(final SupportSQLiteQuery q) {
    // The caller's query selects BookLite.COLS, possibly joined to collection_books, so both
    // tables are observed.
    return watching(q, new String[] {"books", "collection_books"}, cursor -> {
      // Resolves the fifteen BookLite columns by name, so the caller's query may order them freely
      // but must select every one, or the lookup throws.
      final int[] ix = new int[] {
          CursorUtil.getColumnIndexOrThrow(cursor, "id"), CursorUtil.getColumnIndexOrThrow(cursor, "md5"),
          CursorUtil.getColumnIndexOrThrow(cursor, "title"), CursorUtil.getColumnIndexOrThrow(cursor, "author"),
          CursorUtil.getColumnIndexOrThrow(cursor, "series"), CursorUtil.getColumnIndexOrThrow(cursor, "seriesIndex"),
          CursorUtil.getColumnIndexOrThrow(cursor, "format"), CursorUtil.getColumnIndexOrThrow(cursor, "path"),
          CursorUtil.getColumnIndexOrThrow(cursor, "driveId"), CursorUtil.getColumnIndexOrThrow(cursor, "progress"),
          CursorUtil.getColumnIndexOrThrow(cursor, "coverPath"), CursorUtil.getColumnIndexOrThrow(cursor, "coverUrl"),
          CursorUtil.getColumnIndexOrThrow(cursor, "favorite"), CursorUtil.getColumnIndexOrThrow(cursor, "finishedAt"),
          CursorUtil.getColumnIndexOrThrow(cursor, "hidden")};
      final List<BookLite> _result = new ArrayList<BookLite>(cursor.getCount());
      while (cursor.moveToNext()) {
        // Arguments follow the ix order above; path, driveId, seriesIndex and both cover columns
        // may be NULL.
        _result.add(new BookLite(cursor.getLong(ix[0]), cursor.getString(ix[1]), cursor.getString(ix[2]),
            cursor.getString(ix[3]), cursor.getString(ix[4]),
            cursor.isNull(ix[5]) ? null : cursor.getDouble(ix[5]), cursor.getString(ix[6]),
            cursor.isNull(ix[7]) ? null : cursor.getString(ix[7]),
            cursor.isNull(ix[8]) ? null : cursor.getString(ix[8]), cursor.getFloat(ix[9]),
            cursor.isNull(ix[10]) ? null : cursor.getString(ix[10]),
            cursor.isNull(ix[11]) ? null : cursor.getString(ix[11]), cursor.getInt(ix[12]) != 0,
            cursor.getLong(ix[13]), cursor.getInt(ix[14]) != 0));
      }
      return _result;
    });
  }

  @Override
  public Object allDrive(final Continuation<? super List<Book>> $completion) {
    // Matches every row with a driveId, hidden books included.
    return once(query("SELECT * FROM books WHERE driveId IS NOT NULL"), BOOK_LIST, $completion);
  }

  @Override
  public Object allLocal(final Continuation<? super List<Book>> $completion) {
    // Matches every row with a local path, hidden books included.
    return once(query("SELECT * FROM books WHERE path IS NOT NULL"), BOOK_LIST, $completion);
  }

  @Override
  public Flow<List<Book>> titleDuplicates() {
    // Same title, ignoring case, on two or more different files. Hidden books stay in, so the
    // screen can show them and un-hide them.
    final String _sql = "SELECT * FROM books WHERE LOWER(title) IN (SELECT LOWER(title) FROM books GROUP BY LOWER(title) HAVING COUNT(DISTINCT md5) > 1) ORDER BY LOWER(title), id";
    // COUNT(DISTINCT md5) > 1 means that two rows of one title sharing the same md5 do not qualify
    // on their own. For example, titles "Emma" and "emma" with different md5 both appear, next to
    // each other, ordered by id.
    return watching(query(_sql), BOOKS, BOOK_LIST);
  }

  @Override
  public Object byId(final long id, final Continuation<? super Book> $completion) {
    // Gives null when no row has this id.
    return once(query("SELECT * FROM books WHERE id = ?", id), FIRST_BOOK, $completion);
  }

  @Override
  public Object byDriveId(final String fileId, final Continuation<? super Book> $completion) {
    // Like byPath, only the first matching row is returned.
    return once(query("SELECT * FROM books WHERE driveId = ? LIMIT 1", fileId), FIRST_BOOK, $completion);
  }

  @Override
  public Object insert(final Book book, final Continuation<? super Long> $completion) {
    // INSERT OR ABORT throws on a constraint conflict; the transaction then ends without being
    // marked successful and nothing is written.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() {
        __db.beginTransaction();
        try {
          // Returns the row id of the inserted row, which is the id SQLite picked when the Book's
          // id was 0.
          final Long _result = __insertionAdapterOfBook.insertAndReturnId(book);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final Book book, final Continuation<? super Unit> $completion) {
    // A Book whose id matches no row updates nothing, and no error is raised.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        __db.beginTransaction();
        try {
          __updateAdapterOfBook.handle(book);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final Book book, final Continuation<? super Unit> $completion) {
    // A Book whose id matches no row deletes nothing.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        __db.beginTransaction();
        try {
          __deletionAdapterOfBook.handle(book);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<Book> watch(final long id) {
    // FIRST_BOOK gives null once the row is gone, so collectors see a null emission after a
    // delete.
    return watching(query("SELECT * FROM books WHERE id = ?", id), BOOKS, FIRST_BOOK);
  }

  @Override
  public Flow<List<Book>> readingNow(final boolean showPdfs) {
    // "Reading" as the status filter has it: opened, not finished.
    final String _sql = "SELECT * FROM books WHERE " + VISIBLE + " AND lastOpenedAt > 0 AND finishedAt = 0 ORDER BY lastOpenedAt DESC LIMIT 20";
    // VISIBLE holds the only ? here, so showPdfs is the only argument. At most twenty books are
    // returned.
    return watching(query(_sql, showPdfs), BOOKS, BOOK_LIST);
  }

  @Override
  public Flow<Integer> count(final boolean showPdfs) {
    // The single ? belongs to VISIBLE.
    return watching(query("SELECT COUNT(*) FROM books WHERE " + VISIBLE, showPdfs), BOOKS, COUNT);
  }

  // Everything the lookup worker still has to do, whichever formats are shown; the screens start
  // the worker while this is above zero.
  private static final String PENDING = "SELECT COUNT(*) FROM books WHERE hidden = 0 AND ((" + FIRST_PASS + ") OR " + SECOND_PASS + ")";

  @Override
  public Object pendingNow(final Continuation<? super Integer> $completion) {
    // The FIRST_PASS bracket is needed because it contains AND. A book in lookupState 0 with three
    // tries is not counted, while any book in lookupState 4 is counted whatever its tries.
    return once(query(PENDING), COUNT, $completion);
  }

  @Override
  public Flow<Integer> pendingCount() {
    // The same text as pendingNow, observed as a flow.
    return watching(query(PENDING), BOOKS, COUNT);
  }

  @Override
  public Object pendingLookups(final int limit, final boolean showPdfs,
      final Continuation<? super List<Book>> $completion) {
    // Newest first, so books just added are sorted before the backlog.
    final String _sql = "SELECT * FROM books WHERE " + FIRST_PASS + " AND " + VISIBLE + " ORDER BY addedAt DESC, id DESC LIMIT ?";
    // FIRST_PASS has no ?, so showPdfs binds VISIBLE's mark and limit binds LIMIT ?, in text
    // order. The id tie-break keeps the order stable when addedAt values match.
    return once(query(_sql, showPdfs, limit), BOOK_LIST, $completion);
  }

  @Override
  public Flow<Integer> firstPassCount(final boolean showPdfs) {
    // Same conditions as firstPassNow, observed for changes.
    final String _sql = "SELECT COUNT(*) FROM books WHERE " + FIRST_PASS + " AND " + VISIBLE;
    return watching(query(_sql, showPdfs), BOOKS, COUNT);
  }

  @Override
  public Object firstPassNow(final boolean showPdfs, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM books WHERE " + FIRST_PASS + " AND " + VISIBLE;
    return once(query(_sql, showPdfs), COUNT, $completion);
  }

  @Override
  public Flow<Integer> secondCount(final boolean showPdfs) {
    // Same conditions as secondNow, observed for changes.
    final String _sql = "SELECT COUNT(*) FROM books WHERE " + SECOND_PASS + " AND " + VISIBLE;
    return watching(query(_sql, showPdfs), BOOKS, COUNT);
  }

  @Override
  public Object secondNow(final boolean showPdfs, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM books WHERE " + SECOND_PASS + " AND " + VISIBLE;
    return once(query(_sql, showPdfs), COUNT, $completion);
  }

  // Each raw author string, how many books carry it, and how many of those have it as their title.
  private static final String AUTHOR_RAWS_SQL = "SELECT author AS name, COUNT(*) AS n, SUM(LOWER(author) = LOWER(title)) AS sameAsTitle FROM books WHERE " + VISIBLE + " AND author != '' GROUP BY author";

  @Override
  public Object authorRawsNow(final boolean showPdfs,
      final Continuation<? super List<AuthorRaw>> $completion) {
    // SUM over a comparison counts its true rows, since SQLite yields 1 or 0. Example: three books
    // by "Dune", one titled "dune", give n 3 and sameAsTitle 1. Grouping is by the exact author
    // text, so differently cased spellings form separate rows.
    return once(query(AUTHOR_RAWS_SQL, showPdfs), AUTHOR_RAWS, $completion);
  }

  @Override
  public Object pendingSecond(final int limit, final boolean showPdfs,
      final Continuation<? super List<Book>> $completion) {
    // Same argument order as pendingLookups: showPdfs first, then limit.
    final String _sql = "SELECT * FROM books WHERE " + SECOND_PASS + " AND " + VISIBLE + " ORDER BY addedAt DESC, id DESC LIMIT ?";
    return once(query(_sql, showPdfs, limit), BOOK_LIST, $completion);
  }

  @Override
  public Object pendingRefine(final int limit, final Continuation<? super List<Book>> $completion) {
    // No VISIBLE here, so PDFs are included and limit is the only argument.
    final String _sql = "SELECT * FROM books WHERE lookupState = 1 AND hidden = 0 ORDER BY addedAt DESC, id DESC LIMIT ?";
    return once(query(_sql, limit), BOOK_LIST, $completion);
  }

  @Override
  public Object pendingSeries(final int limit, final boolean showPdfs,
      final Continuation<? super List<Book>> $completion) {
    // The text carries SERIES_DUE's parameter first and LIMIT ? second, matching the order
    // showPdfs, limit.
    final String _sql = "SELECT * FROM books WHERE " + SERIES_DUE + " ORDER BY addedAt DESC, id DESC LIMIT ?";
    return once(query(_sql, showPdfs, limit), BOOK_LIST, $completion);
  }

  @Override
  public Object seriesCheckedId(final long id, final Continuation<? super Unit> $completion) {
    // Marks one row by id, while seriesChecked marks every row with the same title and author.
    return write("UPDATE books SET seriesState = 1 WHERE id = ?", new Object[] {id}, $completion);
  }

  @Override
  public Object setSeriesOnline(final String title, final String author, final String name,
      final double position, final Continuation<? super Unit> $completion) {
    // Every copy with this title and author takes the series, except one whose series was set by
    // hand.
    final String _sql = "UPDATE books SET series = ?, seriesIndex = ?, seriesSource = 1 WHERE title = ? AND author = ? AND seriesSource != 9";
    // position is boxed as a Double, so bindAll binds it as a real. Title and author must match
    // exactly, including case.
    return write(_sql, new Object[] {name, position, title, author}, $completion);
  }

  @Override
  public Object setSeriesNameOnline(final String title, final String author, final String name,
      final Continuation<? super Unit> $completion) {
    // Unlike setSeriesOnline, seriesIndex is left as it is.
    final String _sql = "UPDATE books SET series = ?, seriesSource = 1 WHERE title = ? AND author = ? AND seriesSource != 9";
    return write(_sql, new Object[] {name, title, author}, $completion);
  }

  @Override
  public Object seriesChecked(final String title, final String author,
      final Continuation<? super Unit> $completion) {
    // Marks every copy with exactly this title and author, whatever its seriesSource.
    final String _sql = "UPDATE books SET seriesState = 1 WHERE title = ? AND author = ?";
    return write(_sql, new Object[] {title, author}, $completion);
  }

  // Each call adds one to the try count of a single row.
  @Override
  public Object seriesFailed(final long id, final Continuation<? super Unit> $completion) {
    // Three failures take the book out of SERIES_DUE.
    return write("UPDATE books SET seriesTries = seriesTries + 1 WHERE id = ?", new Object[] {id}, $completion);
  }

  @Override
  public Object renameSeries(final String fromName, final String toName,
      final Continuation<? super Unit> $completion) {
    // Exact, case-sensitive match on the old name. Hand-set and hidden books are renamed too.
    // Renaming to a name already in use merges the two series.
    return write("UPDATE books SET series = ? WHERE series = ?", new Object[] {toName, fromName}, $completion);
  }

  // Only rows still in lookupState 0 are reset, so books already looked up keep their tries.
  @Override
  public Object forgiveTries(final Continuation<? super Unit> $completion) {
    // Books that ran out of first-pass tries go back into the queue.
    return write("UPDATE books SET lookupTries = 0 WHERE lookupState = 0", new Object[0], $completion);
  }

  @Override
  public Object retryWeak(final Continuation<? super Unit> $completion) {
    // Looked-up books whose category is still weak are looked up again under the new rules.
    final String _sql = "UPDATE books SET lookupState = 0, lookupTries = 0 WHERE lookupState != 0 AND " + UNLOCKED + " AND " + WEAK;
    // lookupState != 0 also catches books waiting in the second pass (state 4), which go back to
    // the first pass. Example: catPath "Fiction / Fantasy / General" is weak and reset, while
    // "Fiction / Fantasy" is kept.
    return write(_sql, new Object[0], $completion);
  }

  @Override
  public Object resetLookups(final Continuation<? super Unit> $completion) {
    // Categories picked by hand (and the built-in ones) are kept.
    final String _sql = "UPDATE books SET lookupState = 0, lookupTries = 0 WHERE " + UNLOCKED;
    // Hidden books are reset too, since VISIBLE is not applied.
    return write(_sql, new Object[0], $completion);
  }

  @Override
  public Object recheckUnsorted(final boolean showPdfs, final Continuation<? super Unit> $completion) {
    // showPdfs is the only argument, for VISIBLE's ?.
    final String _sql = "UPDATE books SET lookupState = 0, lookupTries = 0 WHERE " + UNSORTED + " AND " + UNLOCKED + " AND " + VISIBLE;
    return write(_sql, new Object[] {showPdfs}, $completion);
  }

  @Override
  public Object lastOpened(final Continuation<? super Book> $completion) {
    // Hidden books and PDFs can be returned; null means no book was ever opened.
    final String _sql = "SELECT * FROM books WHERE lastOpenedAt > 0 ORDER BY lastOpenedAt DESC LIMIT 1";
    return once(query(_sql), FIRST_BOOK, $completion);
  }

  @Override
  public Object seriesNames(final Continuation<? super List<SeriesName>> $completion) {
    // online and manual count the books whose series came from Hardcover or from the person.
    final String _sql = "SELECT series AS name, COUNT(*) AS n, SUM(seriesSource = 1) AS online, SUM(seriesSource = 9) AS manual FROM books WHERE series != '' GROUP BY series";
    // Reads by position: name, total, online count, manual count. Each group has at least one row,
    // so the sums are never NULL.
    return once(query(_sql), cursor -> {
      final List<SeriesName> _result = new ArrayList<SeriesName>(cursor.getCount());
      while (cursor.moveToNext()) {
        _result.add(new SeriesName(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3)));
      }
      return _result;
    }, $completion);
  }

  @Override
  public Flow<List<NameCount>> categoryCounts(final boolean showPdfs) {
    // One row per stored category path, biggest first; Unsorted and Documents included.
    final String _sql = "SELECT catPath AS name, COUNT(*) AS n FROM books WHERE " + VISIBLE + " GROUP BY catPath ORDER BY n DESC, catPath";
    // Ties in count are ordered by the category path text.
    return watching(query(_sql, showPdfs), BOOKS, NAME_COUNTS);
  }

  @Override
  public Flow<List<AuthorRaw>> authorRaws(final boolean showPdfs) {
    // The same text as authorRawsNow, observed for changes.
    return watching(query(AUTHOR_RAWS_SQL, showPdfs), BOOKS, AUTHOR_RAWS);
  }

  @Override
  public Flow<List<NameCount>> authors(final boolean showPdfs) {
    // The order ignores case, but the grouping does not, so "le Guin" and "Le Guin" are separate
    // entries.
    final String _sql = "SELECT author AS name, COUNT(*) AS n FROM books WHERE " + VISIBLE + " AND author != '' GROUP BY author ORDER BY author COLLATE NOCASE";
    return watching(query(_sql, showPdfs), BOOKS, NAME_COUNTS);
  }

  @Override
  public Flow<List<Book>> identicalDuplicates() {
    final String _sql = "SELECT * FROM books WHERE md5 IN (SELECT md5 FROM books GROUP BY md5 HAVING COUNT(*) > 1) ORDER BY md5, id";
    // Grouped by the md5 column with no filter, so hidden books count toward the duplicate and are
    // listed.
    return watching(query(_sql), BOOKS, BOOK_LIST);
  }

  @Override
  public Flow<List<Book>> seriesBeingRead(final boolean showPdfs) {
    // SeriesTools.nextUp in SQL. Per series, the anchor is the most recently finished numbered
    // volume; the rows are the unfinished volumes after it, next first, series with the latest
    // finish first. A series whose next volume is already in progress gives no rows.
    final String _sql = "WITH a AS (SELECT series, MAX(finishedAt) AS f FROM books WHERE series != '' AND seriesIndex IS NOT NULL AND finishedAt > 0 AND hidden = 0 GROUP BY series),"
        + " x AS (SELECT a.series AS series, a.f AS f, (SELECT seriesIndex FROM books WHERE series = a.series AND finishedAt = a.f AND seriesIndex IS NOT NULL LIMIT 1) AS i FROM a)"
        + " SELECT b.* FROM books b JOIN x ON x.series = b.series WHERE b.hidden = 0 AND (? OR b.format != 'pdf') AND b.finishedAt = 0 AND b.seriesIndex > x.i"
        + " AND NOT EXISTS (SELECT 1 FROM books p WHERE p.series = b.series AND p.hidden = 0 AND p.finishedAt = 0 AND p.progress > 0 AND p.seriesIndex > x.i AND p.seriesIndex <= b.seriesIndex)"
        + " ORDER BY x.f DESC, b.series, b.seriesIndex, b.path IS NULL, b.id";
    // Example: volumes 1 and 2 finished (2 latest) and 3 and 4 unfinished give the anchor 2 and
    // rows 3 then 4. If volume 3 has progress, it excludes both 3 and 4, since 3 falls between the
    // anchor and each of them. The pdf test is written inline because the rows are aliased as b.
    // path IS NULL sorts local copies of one volume before the others.
    return watching(query(_sql, showPdfs), BOOKS, BOOK_LIST);
  }

  @Override
  public Flow<List<Double>> seriesIndexes(final String series, final boolean showPdfs) {
    // series binds before showPdfs, because its ? comes first in the text.
    final String _sql = "SELECT seriesIndex FROM books WHERE series = ? AND seriesIndex IS NOT NULL AND " + VISIBLE + " ORDER BY seriesIndex";
    return watching(query(_sql, series, showPdfs), BOOKS, cursor -> {
      final List<Double> _result = new ArrayList<Double>(cursor.getCount());
      while (cursor.moveToNext()) {
        _result.add(cursor.getDouble(0));
      }
      return _result;
    });
  }

  @Override
  public Flow<Integer> seriesPendingCount(final boolean showPdfs) {
    // The one argument fills SERIES_DUE's parameter.
    return watching(query("SELECT COUNT(*) FROM books WHERE " + SERIES_DUE, showPdfs), BOOKS, COUNT);
  }

  @Override
  public Object seriesPendingNow(final boolean showPdfs, final Continuation<? super Integer> $completion) {
    return once(query("SELECT COUNT(*) FROM books WHERE " + SERIES_DUE, showPdfs), COUNT, $completion);
  }

  @Override
  public Flow<Integer> unsortedChecking(final boolean showPdfs) {
    // Unsorted books that a lookup pass may still place.
    final String _sql = "SELECT COUNT(*) FROM books WHERE " + UNSORTED + " AND ((" + FIRST_PASS + ") OR " + SECOND_PASS + ") AND " + VISIBLE;
    // The only ? is VISIBLE's, so showPdfs is the only argument; FIRST_PASS needs its own bracket
    // inside the OR.
    return watching(query(_sql, showPdfs), BOOKS, COUNT);
  }

  @Override
  public Flow<List<NameCount>> seriesList(final boolean showPdfs) {
    // Books with an empty series are left out; names are listed ignoring case.
    final String _sql = "SELECT series AS name, COUNT(*) AS n FROM books WHERE series != '' AND " + VISIBLE + " GROUP BY series ORDER BY series COLLATE NOCASE";
    return watching(query(_sql, showPdfs), BOOKS, NAME_COUNTS);
  }

  @Override
  public Flow<List<SeriesRow>> seriesRows(final boolean showPdfs) {
    // author is the series' most common author; authors counts the different ones.
    final String _sql = "SELECT series AS name, COUNT(*) AS n, SUM(finishedAt > 0) AS finished,"
        + " (SELECT b.author FROM books b WHERE b.series = books.series AND b.author != '' GROUP BY b.author ORDER BY COUNT(*) DESC, b.author LIMIT 1) AS author,"
        + " COUNT(DISTINCT NULLIF(author, '')) AS authors FROM books WHERE series != '' AND " + VISIBLE + " GROUP BY series";
    // Example: authors A, A, B and an empty one give author A and authors 2. The author subquery
    // counts every book of the series, hidden ones too. It gives NULL when all authors are empty,
    // hence the isNull test.
    return watching(query(_sql, showPdfs), BOOKS, cursor -> {
      final List<SeriesRow> _result = new ArrayList<SeriesRow>(cursor.getCount());
      while (cursor.moveToNext()) {
        _result.add(new SeriesRow(cursor.getString(0), cursor.getInt(1), cursor.getInt(2),
            cursor.isNull(3) ? null : cursor.getString(3), cursor.getInt(4)));
      }
      return _result;
    });
  }

  @Override
  public Flow<ChipCounts> chipCounts(final boolean showPdfs, final long since) {
    // The same conditions as BookFilter.where's place, status and flag chips.
    final String _sql = "SELECT SUM(path IS NOT NULL), SUM(path IS NULL), SUM(lastOpenedAt = 0),"
        + " SUM(lastOpenedAt > 0 AND finishedAt = 0), SUM(finishedAt > 0), SUM(toRead = 1), SUM(favorite = 1),"
        + " SUM(addedAt >= ?) FROM books WHERE " + VISIBLE;
    // The ? for since comes before VISIBLE's in the text, so the argument order is since, then
    // showPdfs.
    return watching(query(_sql, since, showPdfs), BOOKS, cursor -> {
      if (!cursor.moveToFirst()) {
        return new ChipCounts(0, 0, 0, 0, 0, 0, 0, 0);
      }
      // SUM over no rows is NULL, which getInt reads as 0.
      return new ChipCounts(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
          cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7));
    });
  }

  @Override
  public Flow<List<StatBook>> statBooks() {
    // No showPdfs filter here, so PDFs are included while hidden books are not.
    final String _sql = "SELECT md5, title, author, catPath, finishedAt, coverPath, coverUrl FROM books WHERE hidden = 0";
    return watching(query(_sql), BOOKS, cursor -> {
      final List<StatBook> _result = new ArrayList<StatBook>(cursor.getCount());
      while (cursor.moveToNext()) {
        _result.add(new StatBook(cursor.getString(0), cursor.getString(1), cursor.getString(2),
            cursor.getString(3), cursor.getLong(4), cursor.isNull(5) ? null : cursor.getString(5),
            cursor.isNull(6) ? null : cursor.getString(6)));
      }
      return _result;
    });
  }

  @Override
  public Flow<List<Book>> recentlyAdded(final boolean showPdfs) {
    // The twenty newest visible books, with id breaking ties between equal addedAt values.
    final String _sql = "SELECT * FROM books WHERE " + VISIBLE + " ORDER BY addedAt DESC, id DESC LIMIT 20";
    return watching(query(_sql, showPdfs), BOOKS, BOOK_LIST);
  }

  @Override
  public Flow<Integer> finishedSince(final long since) {
    // finishedAt > 0 keeps unfinished books out even when since is 0 or negative.
    final String _sql = "SELECT COUNT(*) FROM books WHERE hidden = 0 AND finishedAt > 0 AND finishedAt >= ?";
    return watching(query(_sql, since), BOOKS, COUNT);
  }

  // No type converters are needed: every column is a string, a number, or a boolean kept as an
  // integer.
  public static List<Class<?>> getRequiredConverters() {
    // Returns an empty list, since no column here needs a type converter.
    return Collections.emptyList();
  }
}
