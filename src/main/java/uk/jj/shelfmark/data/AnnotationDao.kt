package uk.jj.shelfmark.data

import androidx.room.Dao
import kotlinx.coroutines.flow.Flow

/**
 * The suspend functions run on Room's query executor; hub and
 * watchForBook return a Flow instead.
 */
@Dao
public interface AnnotationDao {
    suspend fun forBook(md5: String): List<Annotation>

    suspend fun allIncludingDeleted(): List<Annotation>

    suspend fun byId(id: String): Annotation?

    fun hub(): Flow<List<AnnotationWithBook>>

    suspend fun upsert(annotation: Annotation)

    fun watchForBook(md5: String): Flow<List<Annotation>>
}
