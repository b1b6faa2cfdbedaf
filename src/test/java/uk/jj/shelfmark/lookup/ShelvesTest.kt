/*
 * Runs the SQL that Shelves.where and BookFilter.where produce against a throwaway in-memory
 * SQLite table, so each assertion shows which stored catPath values a shelf or filter selects. The
 * helper paths joins the clauses with AND, binds every argument as a string, and returns the
 * matching catPath values in insertion order.
 */
package uk.jj.shelfmark.lookup

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ShelvesTest {
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE books (catPath TEXT, path TEXT, lastOpenedAt INTEGER, finishedAt INTEGER, toRead INTEGER, favorite INTEGER, addedAt INTEGER)")
        // Row i gets path /bi for even i and null otherwise, toRead 1 when i is a multiple of 3,
        // lastOpenedAt i+1 and addedAt 1000 - 100i. For example, Fiction / Fantasy is row 0, with
        // /b0, toRead 1 and addedAt 1000.
        listOf("Fiction / Fantasy", "Drama", "Dramatics", "History / Military", "Political Science / General",
            "Juvenile Fiction / Classics", "Unsorted", "", "Documents").forEachIndexed { i, p ->
            execSQL("INSERT INTO books VALUES (?, ?, ?, 0, ?, 0, ?)",
                arrayOf(p, if (i % 2 == 0) "/b$i" else null, i + 1, if (i % 3 == 0) 1 else 0, 1000 - i * 100))
        }
    }

    private fun paths(clauses: List<String>, args: List<Any>): List<String> =
        db.rawQuery("SELECT catPath FROM books WHERE " + clauses.joinToString(" AND ") + " ORDER BY rowid",
            args.map { it.toString() }.toTypedArray()).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    private fun shelf(vararg shown: String) = Shelves.where(shown.toList()).let { (sql, args) -> paths(listOf(sql), args) }

    @Test fun shownShelvesSelectTheirStoredPaths() {
        // Non-Fiction is everything catalogued outside Fiction and the children's shelves
        assertEquals(listOf("Dramatics", "History / Military", "Political Science / General"), shelf(Shelves.NONFICTION))
        // Drama lands on Fiction but Dramatics does not, so a shelf matches whole path names
        // rather than text prefixes.
        assertEquals(listOf("Fiction / Fantasy", "Drama"), shelf(Shelves.FICTION))
        assertEquals(listOf("Drama"), shelf(Shelves.FICTION, "Plays"))
        assertEquals(listOf("Political Science / General"), shelf(Shelves.NONFICTION, "Politics"))
        assertEquals(listOf("Juvenile Fiction / Classics"), shelf(Shelves.CHILDREN))
        assertEquals(emptyList<String>(), shelf("Nowhere"))
    }

    @Test fun filtersCombine() {
        val (clauses, args) = BookFilter(group = Shelves.FICTION, place = "device", status = "reading", recent = true).where(500)
        // Of the two Fiction rows, Drama is the one with a null path, which leaves only Fiction /
        // Fantasy.
        assertEquals(listOf("Fiction / Fantasy"), paths(clauses, args))
        val (c2, a2) = BookFilter(genre = listOf(Shelves.NONFICTION, "History"), toRead = true).where(0)
        assertEquals(listOf("History / Military"), paths(c2, a2))
    }
}
