package uk.jj.shelfmark.data

import androidx.room.Dao
import androidx.sqlite.db.SupportSQLiteQuery
import kotlinx.coroutines.flow.Flow

/**
 * The suspend functions are one-shot reads and writes; the others return a
 * Flow. A book can be looked up by long id, md5, path or the fileId given to byDriveId.
 * Every showPdfs parameter says whether PDFs count: false leaves books in PDF format out.
 */
@Dao
public interface BookDao {
    suspend fun byPath(path: String): Book?

    suspend fun byMd5(md5: String): List<Book>

    suspend fun all(): List<Book>

    /**
     * Takes a query built by the caller, so its SQL and arguments are fixed at each call site rather
     * than in this interface. Observes books and collection_books.
     */
    fun lite(q: SupportSQLiteQuery): Flow<List<BookLite>>

    suspend fun allDrive(): List<Book>

    suspend fun allLocal(): List<Book>

    /** Visible books whose title (ignoring case) is shared with another book, grouped by title. */
    fun titleDuplicates(): Flow<List<Book>>

    /**
     * A book id is a long, unlike the String id used by AnnotationDao.byId.
     */
    suspend fun byId(id: Long): Book?

    suspend fun byDriveId(fileId: String): Book?

    /** Returns the new row id. */
    suspend fun insert(book: Book): Long

    suspend fun update(book: Book)

    suspend fun delete(book: Book)

    fun watch(id: Long): Flow<Book?>

    /** Started, unfinished books, last opened first. */
    fun readingNow(showPdfs: Boolean): Flow<List<Book>>

    fun count(showPdfs: Boolean): Flow<Int>

    /** Books still waiting for their first lookup, PDFs included. */
    suspend fun pendingNow(): Int

    fun pendingCount(): Flow<Int>

    /** The first-pass queue: books never looked up and tried fewer than three times, newest first. */
    suspend fun pendingLookups(limit: Int, showPdfs: Boolean): List<Book>

    fun firstPassCount(showPdfs: Boolean): Flow<Int>

    suspend fun firstPassNow(showPdfs: Boolean): Int

    fun secondCount(showPdfs: Boolean): Flow<Int>

    suspend fun secondNow(showPdfs: Boolean): Int

    suspend fun authorRawsNow(showPdfs: Boolean): List<AuthorRaw>

    /** The second-pass queue (lookupState 4), newest first. */
    suspend fun pendingSecond(limit: Int, showPdfs: Boolean): List<Book>

    /** Books the first pass placed (lookupState 1) that a refining pass may still improve. */
    suspend fun pendingRefine(limit: Int): List<Book>

    /** Books due for series detection (see SERIES_DUE). */
    suspend fun pendingSeries(limit: Int, showPdfs: Boolean): List<Book>

    suspend fun seriesCheckedId(id: Long)

    /**
     * The position is passed with the series name in one call, so both are supplied together.
     * Every copy with the same title and author gets them, unless its series was set by hand.
     */
    suspend fun setSeriesOnline(title: String, author: String, name: String, position: Double)

    suspend fun setSeriesNameOnline(title: String, author: String, name: String)

    suspend fun seriesChecked(title: String, author: String)

    suspend fun seriesFailed(id: Long)

    suspend fun renameSeries(fromName: String, toName: String)

    suspend fun forgiveTries()

    suspend fun retryWeak()

    suspend fun resetLookups()

    suspend fun recheckUnsorted(showPdfs: Boolean)

    suspend fun lastOpened(): Book?

    suspend fun seriesNames(): List<SeriesName>

    fun categoryCounts(showPdfs: Boolean): Flow<List<NameCount>>

    fun authorRaws(showPdfs: Boolean): Flow<List<AuthorRaw>>

    fun authors(showPdfs: Boolean): Flow<List<NameCount>>

    /** Books sharing their md5 with another book, grouped by md5. */
    fun identicalDuplicates(): Flow<List<Book>>

    /** Unfinished books of series with a book started or finished, next volume first per series. */
    fun seriesBeingRead(showPdfs: Boolean): Flow<List<Book>>

    fun seriesIndexes(series: String, showPdfs: Boolean): Flow<List<Double>>

    fun seriesPendingCount(showPdfs: Boolean): Flow<Int>

    suspend fun seriesPendingNow(showPdfs: Boolean): Int

    /** Unsorted books (no category) that a lookup pass may still place. */
    fun unsortedChecking(showPdfs: Boolean): Flow<Int>

    fun seriesList(showPdfs: Boolean): Flow<List<NameCount>>

    fun seriesRows(showPdfs: Boolean): Flow<List<SeriesRow>>

    /** Counts for the filter chips; [since] is the addedAt cutoff of the "recent" chip. */
    fun chipCounts(showPdfs: Boolean, since: Long): Flow<ChipCounts>

    fun statBooks(): Flow<List<StatBook>>

    fun recentlyAdded(showPdfs: Boolean): Flow<List<Book>>

    fun finishedSince(since: Long): Flow<Int>
}
