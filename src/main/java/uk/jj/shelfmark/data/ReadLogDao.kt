package uk.jj.shelfmark.data

import androidx.room.Dao
import kotlinx.coroutines.flow.Flow

@Dao
public interface ReadLogDao {

    /** Keeps the existing row when one already exists. */
    suspend fun insert(entry: ReadEntry)

    /** Replaces existing rows. */
    suspend fun put(entries: List<ReadEntry>)

    /**
     * Adds the given amounts to rows matching day, hour, md5 and device. Resolves to the number of
     * rows changed. 0 means no such row, and none is created.
     */
    suspend fun bump(day: String, hour: Int, md5: String, device: String,
                     seconds: Int, words: Int, pages: Int): Int

    /**
     * Every entry from every device, unordered.
     */
    suspend fun all(): List<ReadEntry>

    /**
     * Emits the full log again after any change to reading_log.
     */
    fun watch(): Flow<List<ReadEntry>>

    /** Summed seconds, words and pages for one book. */
    fun forBook(md5: String): Flow<ReadTotals>

    /** Entries from one device from the given day on. */
    suspend fun own(device: String, fromDay: String): List<ReadEntry>
}
