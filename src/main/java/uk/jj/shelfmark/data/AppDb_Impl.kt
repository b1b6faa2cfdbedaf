/*
 * Implements AppDb on Room's open helper: it defines a SQLite schema of five tables, checks an
 * existing file against that schema on open, and hands out one lazily built DAO per table group.
 * createOpenHelper wraps a RoomOpenHelper whose delegate creates, drops and validates the tables
 * and passes lifecycle events on to any registered callbacks. The resulting helper comes from the
 * factory in the configuration, and opening is deferred until a connection is first requested. The
 * same five table names appear in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, so a table change has to be made in each of those
 * places.
 */
package uk.jj.shelfmark.data

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import java.util.HashMap
import java.util.HashSet

public class AppDb_Impl : AppDb() {
  /**
   * The DAO is built on the first books() call and then reused, so each AppDb_Impl hands out a
   * single BookDao_Impl bound to this database; Kotlin's default lazy is synchronized, so
   * concurrent first calls still build only one. The other three fields follow the same pattern.
   */
  private val _bookDao: Lazy<BookDao> = lazy {
    BookDao_Impl(this)
  }

  private val _annotationDao: Lazy<AnnotationDao> = lazy {
    AnnotationDao_Impl(this)
  }

  private val _collectionDao: Lazy<CollectionDao> = lazy {
    CollectionDao_Impl(this)
  }

  private val _readLogDao: Lazy<ReadLogDao> = lazy {
    ReadLogDao_Impl(this)
  }

  /**
   * RoomOpenHelper drives the delegate below: createAllTables and onCreate for a new file,
   * onPreMigrate and onPostMigrate around migrations, onValidateSchema to check the result, and
   * onOpen once the connection is ready.
   */
  protected override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    // 3 is the schema version compared with the version stored in the file. The first string
    // passed after the delegate is the identity hash, and it must equal the literal written into
    // room_master_table in createAllTables, or later opens report a schema mismatch.
    val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config, object :
        RoomOpenHelper.Delegate(3) {
      // Every statement uses IF NOT EXISTS, so running it against tables that already exist leaves
      // them untouched. Column types, NOT NULL flags and indexes must match onValidateSchema
      // exactly, or the next open fails validation.
      public override fun createAllTables(connection: SupportSQLiteDatabase) {
        // id is AUTOINCREMENT, so SQLite never reuses the id of a deleted row. Seven columns
        // (seriesIndex, path, driveId, cfi, coverPath, coverUrl, year) accept NULL; the other 34
        // need a value on every insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `books` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `md5` TEXT NOT NULL, `title` TEXT NOT NULL, `author` TEXT NOT NULL, `series` TEXT NOT NULL, `seriesIndex` REAL, `format` TEXT NOT NULL, `path` TEXT, `driveId` TEXT, `fileName` TEXT NOT NULL, `size` INTEGER NOT NULL, `fileMtime` INTEGER NOT NULL, `metaFromFile` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL, `lastOpenedAt` INTEGER NOT NULL, `progress` REAL NOT NULL, `cfi` TEXT, `posAt` INTEGER NOT NULL, `startedAt` INTEGER NOT NULL, `finishedAt` INTEGER NOT NULL, `finAt` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, `favAt` INTEGER NOT NULL, `toRead` INTEGER NOT NULL, `toReadAt` INTEGER NOT NULL, `hidden` INTEGER NOT NULL, `coverPath` TEXT, `coverUrl` TEXT, `description` TEXT NOT NULL, `year` INTEGER, `subjects` TEXT NOT NULL, `catPath` TEXT NOT NULL, `catSource` INTEGER NOT NULL, `catAt` INTEGER NOT NULL, `lookupState` INTEGER NOT NULL, `lookupTries` INTEGER NOT NULL, `publisherStyle` INTEGER NOT NULL, `pdfFast` INTEGER NOT NULL, `seriesSource` INTEGER NOT NULL, `seriesState` INTEGER NOT NULL, `seriesTries` INTEGER NOT NULL)")
        // All six books indexes are non-unique, so two rows may share an md5, path or driveId
        // value; they only speed queries that filter on those columns.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_books_md5` ON `books` (`md5`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_books_catPath` ON `books` (`catPath`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_books_author` ON `books` (`author`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_books_path` ON `books` (`path`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_books_driveId` ON `books` (`driveId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_books_lookupState` ON `books` (`lookupState`)")
        // Keyed by a TEXT id that the caller supplies, since nothing generates it. md5 ties a row
        // to a book by value only, because no FOREIGN KEY is declared, so deleting a book leaves
        // its annotations in place.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `annotations` (`id` TEXT NOT NULL, `md5` TEXT NOT NULL, `kind` TEXT NOT NULL, `cfi` TEXT NOT NULL, `color` TEXT NOT NULL, `text` TEXT NOT NULL, `note` TEXT NOT NULL, `chapter` TEXT NOT NULL, `progress` REAL NOT NULL, `createdAt` INTEGER NOT NULL, `modifiedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_annotations_md5` ON `annotations` (`md5`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `collections` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `modifiedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The composite key (collectionId, md5) admits at most one row per book per collection. A
        // second insert of the same pair hits the key constraint.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `collection_books` (`collectionId` TEXT NOT NULL, `md5` TEXT NOT NULL, `modifiedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`collectionId`, `md5`))")
        // The key spans day, hour, md5 and device, so each device keeps at most one row per book
        // per hour of a day. Example: the same book read in the same hour on two devices yields
        // two rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `reading_log` (`day` TEXT NOT NULL, `hour` INTEGER NOT NULL, `md5` TEXT NOT NULL, `device` TEXT NOT NULL, `seconds` INTEGER NOT NULL, `words` INTEGER NOT NULL, `pages` INTEGER NOT NULL, PRIMARY KEY(`day`, `hour`, `md5`, `device`))")
        // Room reads identity_hash back on later opens and compares it with the hash given to
        // RoomOpenHelper, so this literal and that argument change together.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '435bd263dd838f81222cd003a8dc7cca')")
      }

      // Called when Room rebuilds the file destructively. It drops only the five app tables and
      // leaves room_master_table to Room, then calls onDestructiveMigration on each callback.
      // mCallbacks is null when none were registered, hence the null check; onCreate and onOpen
      // use the same check.
      public override fun dropAllTables(connection: SupportSQLiteDatabase) {
        connection.execSQL("DROP TABLE IF EXISTS `books`")
        connection.execSQL("DROP TABLE IF EXISTS `annotations`")
        connection.execSQL("DROP TABLE IF EXISTS `collections`")
        connection.execSQL("DROP TABLE IF EXISTS `collection_books`")
        connection.execSQL("DROP TABLE IF EXISTS `reading_log`")
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onDestructiveMigration(connection)
          }
        }
      }

      // Runs after createAllTables for a new file, so callbacks see empty tables with every index
      // already in place.
      public override fun onCreate(connection: SupportSQLiteDatabase) {
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onCreate(connection)
          }
        }
      }

      // mDatabase must be set before internalInitInvalidationTracker prepares change tracking on
      // this connection. Callbacks are told only afterwards, so they receive a database that is
      // already fully wired.
      public override fun onOpen(connection: SupportSQLiteDatabase) {
        mDatabase = connection
        internalInitInvalidationTracker(connection)
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onOpen(connection)
          }
        }
      }

      // Drops any Room FTS content-sync triggers before a migration runs. No FTS tables exist in
      // this schema, so there is normally nothing to remove.
      public override fun onPreMigrate(connection: SupportSQLiteDatabase) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing is rebuilt after a migration, because no FTS sync triggers belong to these tables.
      public override fun onPostMigrate(connection: SupportSQLiteDatabase) {
      }

      // For each table, builds the expected TableInfo, reads the live one with read(connection,
      // name) and compares the two with equals. The first mismatch returns false, and later tables
      // are not checked. Example: if a migration left seriesTries nullable, books fails at once
      // and annotations is never read.
      public override fun onValidateSchema(connection: SupportSQLiteDatabase):
          RoomOpenHelper.ValidationResult {
        // Column arguments are name, type affinity, notNull, primary-key position and default
        // value. Position 0 means not part of the key, and 1 upward gives the column's order
        // within the key. The capacity 41 equals the number of books columns.
        val _columnsBooks: MutableMap<String, TableInfo.Column> = HashMap(41)
        _columnsBooks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("md5", TableInfo.Column("md5", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("author", TableInfo.Column("author", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("series", TableInfo.Column("series", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("seriesIndex", TableInfo.Column("seriesIndex", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("format", TableInfo.Column("format", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("path", TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("driveId", TableInfo.Column("driveId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("size", TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("fileMtime", TableInfo.Column("fileMtime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("metaFromFile", TableInfo.Column("metaFromFile", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("lastOpenedAt", TableInfo.Column("lastOpenedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("progress", TableInfo.Column("progress", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("cfi", TableInfo.Column("cfi", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("posAt", TableInfo.Column("posAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("finishedAt", TableInfo.Column("finishedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("finAt", TableInfo.Column("finAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("favorite", TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("favAt", TableInfo.Column("favAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("toRead", TableInfo.Column("toRead", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("toReadAt", TableInfo.Column("toReadAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("hidden", TableInfo.Column("hidden", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("coverPath", TableInfo.Column("coverPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("coverUrl", TableInfo.Column("coverUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("year", TableInfo.Column("year", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("subjects", TableInfo.Column("subjects", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("catPath", TableInfo.Column("catPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("catSource", TableInfo.Column("catSource", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("catAt", TableInfo.Column("catAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("lookupState", TableInfo.Column("lookupState", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("lookupTries", TableInfo.Column("lookupTries", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("publisherStyle", TableInfo.Column("publisherStyle", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("pdfFast", TableInfo.Column("pdfFast", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("seriesSource", TableInfo.Column("seriesSource", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("seriesState", TableInfo.Column("seriesState", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("seriesTries", TableInfo.Column("seriesTries", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // An empty expected set means the live table must have no foreign keys either; a key added
        // by hand would make equals fail.
        val _foreignKeysBooks: MutableSet<TableInfo.ForeignKey> = HashSet(0)
        // Each Index must match its CREATE INDEX statement in name, uniqueness, column list and
        // ASC order.
        val _indicesBooks: MutableSet<TableInfo.Index> = HashSet(6)
        _indicesBooks.add(TableInfo.Index("index_books_md5", false, listOf("md5"), listOf("ASC")))
        _indicesBooks.add(TableInfo.Index("index_books_catPath", false, listOf("catPath"), listOf("ASC")))
        _indicesBooks.add(TableInfo.Index("index_books_author", false, listOf("author"), listOf("ASC")))
        _indicesBooks.add(TableInfo.Index("index_books_path", false, listOf("path"), listOf("ASC")))
        _indicesBooks.add(TableInfo.Index("index_books_driveId", false, listOf("driveId"), listOf("ASC")))
        _indicesBooks.add(TableInfo.Index("index_books_lookupState", false, listOf("lookupState"), listOf("ASC")))
        val _infoBooks: TableInfo = TableInfo("books", _columnsBooks, _foreignKeysBooks, _indicesBooks)
        val _existingBooks: TableInfo = read(connection, "books")
        if (!_infoBooks.equals(_existingBooks)) {
          // The message names the table and its entity class and prints both descriptions, so the
          // failure shows which column or index differs. RoomOpenHelper turns a false result into
          // an exception that carries this text.
          return RoomOpenHelper.ValidationResult(false,
              """
              books(uk.jj.shelfmark.data.Book).
               Expected:
              """.trimIndent() + "\n" + _infoBooks + "\n"
                  + " Found:\n" + _existingBooks)
        }
        // id is the only key column (position 1), and every annotations column is NOT NULL, as in
        // createAllTables.
        val _columnsAnnotations: MutableMap<String, TableInfo.Column> = HashMap(12)
        _columnsAnnotations.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("md5", TableInfo.Column("md5", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("cfi", TableInfo.Column("cfi", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("color", TableInfo.Column("color", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("note", TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("chapter", TableInfo.Column("chapter", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("progress", TableInfo.Column("progress", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("modifiedAt", TableInfo.Column("modifiedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnnotations: MutableSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesAnnotations: MutableSet<TableInfo.Index> = HashSet(1)
        _indicesAnnotations.add(TableInfo.Index("index_annotations_md5", false, listOf("md5"), listOf("ASC")))
        val _infoAnnotations: TableInfo = TableInfo("annotations", _columnsAnnotations, _foreignKeysAnnotations, _indicesAnnotations)
        val _existingAnnotations: TableInfo = read(connection, "annotations")
        if (!_infoAnnotations.equals(_existingAnnotations)) {
          return RoomOpenHelper.ValidationResult(false,
              """
              annotations(uk.jj.shelfmark.data.Annotation).
               Expected:
              """.trimIndent() + "\n" + _infoAnnotations + "\n"
                  + " Found:\n" + _existingAnnotations)
        }
        // collections has no indexes, so both expected sets stay empty and any index found on the
        // live table fails the check.
        val _columnsCollections: MutableMap<String, TableInfo.Column> = HashMap(4)
        _columnsCollections.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollections.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollections.put("modifiedAt", TableInfo.Column("modifiedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollections.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCollections: MutableSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesCollections: MutableSet<TableInfo.Index> = HashSet(0)
        val _infoCollections: TableInfo = TableInfo("collections", _columnsCollections, _foreignKeysCollections, _indicesCollections)
        val _existingCollections: TableInfo = read(connection, "collections")
        if (!_infoCollections.equals(_existingCollections)) {
          return RoomOpenHelper.ValidationResult(false,
              """
              collections(uk.jj.shelfmark.data.BookCollection).
               Expected:
              """.trimIndent() + "\n" + _infoCollections + "\n"
                  + " Found:\n" + _existingCollections)
        }
        // Key positions 1 and 2 encode the order (collectionId, md5) of the composite PRIMARY KEY.
        // Swapping them would no longer match the table that createAllTables builds.
        val _columnsCollectionBooks: MutableMap<String, TableInfo.Column> = HashMap(4)
        _columnsCollectionBooks.put("collectionId", TableInfo.Column("collectionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollectionBooks.put("md5", TableInfo.Column("md5", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollectionBooks.put("modifiedAt", TableInfo.Column("modifiedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollectionBooks.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCollectionBooks: MutableSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesCollectionBooks: MutableSet<TableInfo.Index> = HashSet(0)
        val _infoCollectionBooks: TableInfo = TableInfo("collection_books", _columnsCollectionBooks, _foreignKeysCollectionBooks, _indicesCollectionBooks)
        val _existingCollectionBooks: TableInfo = read(connection, "collection_books")
        if (!_infoCollectionBooks.equals(_existingCollectionBooks)) {
          return RoomOpenHelper.ValidationResult(false,
              """
              collection_books(uk.jj.shelfmark.data.CollectionBook).
               Expected:
              """.trimIndent() + "\n" + _infoCollectionBooks + "\n"
                  + " Found:\n" + _existingCollectionBooks)
        }
        // Four key columns are numbered 1 to 4 in the order day, hour, md5, device, matching the
        // PRIMARY KEY clause.
        val _columnsReadingLog: MutableMap<String, TableInfo.Column> = HashMap(7)
        _columnsReadingLog.put("day", TableInfo.Column("day", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReadingLog.put("hour", TableInfo.Column("hour", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReadingLog.put("md5", TableInfo.Column("md5", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReadingLog.put("device", TableInfo.Column("device", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReadingLog.put("seconds", TableInfo.Column("seconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReadingLog.put("words", TableInfo.Column("words", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReadingLog.put("pages", TableInfo.Column("pages", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReadingLog: MutableSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesReadingLog: MutableSet<TableInfo.Index> = HashSet(0)
        val _infoReadingLog: TableInfo = TableInfo("reading_log", _columnsReadingLog, _foreignKeysReadingLog, _indicesReadingLog)
        val _existingReadingLog: TableInfo = read(connection, "reading_log")
        if (!_infoReadingLog.equals(_existingReadingLog)) {
          return RoomOpenHelper.ValidationResult(false,
              """
              reading_log(uk.jj.shelfmark.data.ReadEntry).
               Expected:
              """.trimIndent() + "\n" + _infoReadingLog + "\n"
                  + " Found:\n" + _existingReadingLog)
        }
        // Reached only when all five tables match their expected descriptions.
        return RoomOpenHelper.ValidationResult(true, null)
      }
    }, "435bd263dd838f81222cd003a8dc7cca", "83e718fea89704497c47e8897c8f7859")
    // config.name may be null, in which case the factory opens an in-memory database. The two
    // false flags keep the file out of the no-backup directory and disallow data loss during
    // recovery.
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration =
        SupportSQLiteOpenHelper.Configuration(config.context, config.name, _openCallback, false, false)
    return config.sqliteOpenHelperFactory.create(_sqliteConfig)
  }

  /**
   * Observers of any of these five tables are notified when writes touch them. Both maps stay
   * empty because the schema has no FTS shadow tables and no views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, shadowTablesMap, viewTables, "books","annotations","collections","collection_books","reading_log")
  }

  /**
   * Deletes rows rather than dropping tables, so the schema, indexes and identity hash survive.
   * The deletes share one transaction, so a failure partway leaves all five tables as they were.
   * sqlite_sequence is not reset: after clearing a library whose last book id was 120, the next
   * inserted book gets 121.
   */
  public override fun clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread()
    val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
    try {
      super.beginTransaction()
      _db.execSQL("DELETE FROM `books`")
      _db.execSQL("DELETE FROM `annotations`")
      _db.execSQL("DELETE FROM `collections`")
      _db.execSQL("DELETE FROM `collection_books`")
      _db.execSQL("DELETE FROM `reading_log`")
      super.setTransactionSuccessful()
    } finally {
      super.endTransaction()
      // These steps run in finally, so they follow even a failed transaction. The FULL checkpoint
      // copies the write-ahead log into the main file before VACUUM rebuilds it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction on this
      // connection is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  /**
   * Maps each DAO interface to the converter classes its implementation declares. Room checks
   * these against the converters supplied to the builder and fails at startup if one is missing.
   */
  public override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
    val __typeConvertersMap: MutableMap<Class<*>, List<Class<*>>> = mutableMapOf()
    __typeConvertersMap.put(BookDao::class.java, BookDao_Impl.getRequiredConverters())
    __typeConvertersMap.put(AnnotationDao::class.java, AnnotationDao_Impl.getRequiredConverters())
    __typeConvertersMap.put(CollectionDao::class.java, CollectionDao_Impl.getRequiredConverters())
    __typeConvertersMap.put(ReadLogDao::class.java, ReadLogDao_Impl.getRequiredConverters())
    return __typeConvertersMap
  }

  /**
   * No auto-migrations are declared, so this method and getAutoMigrations return empty
   * collections. Any upgrade to version 3 depends on migrations given in the configuration.
   */
  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val __autoMigrationSpecsSet: MutableSet<Class<out AutoMigrationSpec>> = mutableSetOf()
    return __autoMigrationSpecsSet
  }

  public override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val __autoMigrations: MutableList<Migration> = mutableListOf()
    return __autoMigrations
  }

  /**
   * Each accessor returns its cached DAO and builds it on the first call.
   */
  public override fun books(): BookDao = _bookDao.value

  public override fun annotations(): AnnotationDao = _annotationDao.value

  public override fun collections(): CollectionDao = _collectionDao.value

  public override fun readLog(): ReadLogDao = _readLogDao.value
}
