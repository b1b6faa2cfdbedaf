/*
 * Checks the Room database under Robolectric. One test checks that an old file is upgraded by the
 * migrations. Two check that collection and annotation rows stay behind as deleted markers instead
 * of vanishing. The last checks that reading time adds up per book. The middle tests build their
 * own in-memory database, while the last goes through AppDb.get and ReadingStats.
 */
package uk.jj.shelfmark.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDbTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Test fun versionTwoFileMigratesAndValidatesAgainstTheShippedSchema() = runBlocking {
        // A file-backed database is used so the second builder reopens the same file.
        val first = Room.databaseBuilder(ctx, AppDb::class.java, "old.db").build()
        first.books().insert(Book(md5 = "m", title = "Kept", format = "epub"))
        // Dropping reading_log and setting version 2 makes the file look like a version-two
        // database. On reopen the migration must recreate that table, or the empty read and schema
        // validation below fail.
        first.openHelper.writableDatabase.apply { execSQL("DROP TABLE reading_log"); version = 2 }
        first.close()
        val db = Room.databaseBuilder(ctx, AppDb::class.java, "old.db")
            .addMigrations(AppDb.MIGRATION_1_2, AppDb.MIGRATION_2_3).build()
        // The book written before the downgrade survives the migration.
        assertEquals("Kept", db.books().all().single().title)
        assertEquals(emptyList<ReadEntry>(), db.readLog().all())
        db.close()
    }

    @Test fun collectionsAddRemoveAndCount() = runBlocking {
        val dao = Room.inMemoryDatabaseBuilder(ctx, AppDb::class.java).build().collections()
        dao.upsert(BookCollection("c1", "Holiday", 1))
        // A deleted collection stays a row: watch leaves it out, but allIncludingDeleted still
        // counts it, giving 2 at the end.
        dao.upsert(BookCollection("c2", "Gone", 1, deleted = true))
        dao.upsert(CollectionBook("c1", "m1", 2))
        dao.upsert(CollectionBook("c1", "m2", 2))
        assertEquals(listOf("Holiday"), dao.watch().first().map { it.name })
        assertEquals(listOf(NameCount("c1", 2)), dao.counts().first())
        assertEquals(listOf("c1"), dao.idsForBook("m1"))

        // Unlinking is an upsert of the same collection and book with deleted = true, replacing
        // the link. The count for c1 drops from 2 to 1 and m1 lists no collection.
        dao.upsert(CollectionBook("c1", "m1", 3, deleted = true))
        assertEquals(listOf(NameCount("c1", 1)), dao.counts().first())
        assertEquals(emptyList<String>(), dao.idsForBook("m1"))
        assertEquals(CollectionBook("c1", "m1", 3, true), dao.allLinksIncludingDeleted().first { it.md5 == "m1" })
        assertEquals(2, dao.allIncludingDeleted().size)
    }

    @Test fun annotationsUpsertAndTombstone() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(ctx, AppDb::class.java).build()
        val dao = db.annotations()
        db.books().insert(Book(md5 = "m", title = "Emma", author = "Jane Austen", format = "epub"))
        val note = Annotation("n1", "m", "highlight", "/6/4", text = "Emma Woodhouse", progress = 0.1f, createdAt = 1, modifiedAt = 1)
        dao.upsert(note)
        // A second upsert with the same id replaces the note. forBook then holds one edited note,
        // and hub joins it to the book's title and author.
        dao.upsert(note.copy(note = "handsome", modifiedAt = 2))
        assertEquals(listOf(note.copy(note = "handsome", modifiedAt = 2)), dao.forBook("m"))
        assertEquals(listOf(AnnotationWithBook(note.copy(note = "handsome", modifiedAt = 2), "Emma", "Jane Austen")), dao.hub().first())

        // Deleting is an upsert with deleted = true: watched lists drop the note, but byId and
        // allIncludingDeleted still return it.
        dao.upsert(note.copy(deleted = true, modifiedAt = 3))
        assertEquals(emptyList<Annotation>(), dao.watchForBook("m").first())
        assertTrue(dao.byId("n1")!!.deleted)
        assertEquals(1, dao.allIncludingDeleted().size)
    }

    @Test fun readingTimeBumpsOneSlotAndTotals() = runBlocking {
        // 2500 and 1500 add up to 4000, read back as 4 seconds. The flow is awaited, for at most
        // 10 s, until it shows both that time and the 2 pages.
        ReadingStats.addTime(ctx, "md5", 2500)
        ReadingStats.addTime(ctx, "md5", 1500)
        ReadingStats.addPages(ctx, "md5", 2)
        val dao = AppDb.get(ctx).readLog()
        assertEquals(ReadTotals(4, 0, 2), withTimeout(10_000) { dao.forBook("md5").first { it.seconds == 4 && it.pages == 2 } })
        // Both time calls bump one log row for this device rather than adding a row each.
        assertEquals(1, dao.own(Prefs.get(ctx).deviceId, "2000-01-01").size)
        // A book with no log still yields a totals row of zeros.
        assertEquals(ReadTotals(0, 0, 0), dao.forBook("other").first())
    }
}
