package uk.jj.shelfmark.lookup

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NamesTest {
    @Test fun fileNamesGiveTitleAuthorAndSeries() {
        assertEquals(ParsedName("The Hollow Year", "Ann Smith", "Ty", 3.0),
            Names.parseFileName("The Hollow Year (Ty, #3) - Ann Smith [z-lib.org].epub"))
        assertEquals(ParsedName("Title", "Author", "", 25.0), Names.parseFileName("25 - Title - Author.epub"))
        // a year is not a series number, and hyphenated words stay whole
        assertEquals(ParsedName("1984 - Well-Kept", "Ann Lee", "", null), Names.parseFileName("1984 - Well-Kept - Ann Lee.fb2.zip"))
    }

    @Test fun authorsAndTitlesMatch() {
        assertEquals("John Smith", Names.tidyAuthor("Smith, John"))
        assertEquals("Smith, John, Jr", Names.tidyAuthor("Smith, John, Jr"))
        assertTrue(Names.authorMatch("Smith, John", "John Smith"))
        assertFalse(Names.authorMatch("John Smith", "Mary Jones"))
        assertTrue(Names.titleScore("The Hobbit", "Hobbit: or There and Back Again") >= 0.8)
    }
}
