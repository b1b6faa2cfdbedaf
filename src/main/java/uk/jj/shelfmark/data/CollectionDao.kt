package uk.jj.shelfmark.data

import androidx.room.Dao
import kotlinx.coroutines.flow.Flow

@Dao
public interface CollectionDao {
    fun watch(): Flow<List<BookCollection>>

    suspend fun allIncludingDeleted(): List<BookCollection>

    suspend fun allLinksIncludingDeleted(): List<CollectionBook>

    suspend fun idsForBook(md5: String): List<String>

    fun counts(): Flow<List<NameCount>>

    /**
     * These two upsert overloads are chosen by the argument type, BookCollection or
     * CollectionBook, so passing a bare null is ambiguous and needs a cast.
     */
    suspend fun upsert(value: BookCollection)

    suspend fun upsert(link: CollectionBook)
}
