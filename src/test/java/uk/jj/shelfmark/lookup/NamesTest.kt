/*
 * Calls the Names helpers and matchScore directly. It checks that file names split into title,
 * author, series and index, that authors are normalised and compared, that series names are read
 * from titles and merged, and that candidate matches get scores between 0 and 1.
 */
package uk.jj.shelfmark.lookup

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.jj.shelfmark.data.SeriesName

class NamesTest {
    @Test fun fileNamesGiveTitleAuthorAndSeries() {
        assertEquals(ParsedName("The Hollow Year", "Ann Smith", "Ty", 3.0),
            Names.parseFileName("The Hollow Year (Ty, #3) - Ann Smith [z-lib.org].epub"))
        // A leading number followed by " - " is taken as the series index, with an empty series
        // name.
        assertEquals(ParsedName("Title", "Author", "", 25.0), Names.parseFileName("25 - Title - Author.epub"))
        // a year is not a series number, and hyphenated words stay whole
        assertEquals(ParsedName("1984 - Well-Kept", "Ann Lee", "", null), Names.parseFileName("1984 - Well-Kept - Ann Lee.fb2.zip"))
    }

    @Test fun authorsAndTitlesMatch() {
        assertEquals("John Smith", Names.tidyAuthor("Smith, John"))
        // A third comma-separated part keeps the name as written instead of swapping surname and
        // forenames.
        assertEquals("Smith, John, Jr", Names.tidyAuthor("Smith, John, Jr"))
        assertTrue(Names.authorMatch("Smith, John", "John Smith"))
        assertFalse(Names.authorMatch("John Smith", "Mary Jones"))
        assertTrue(Names.titleScore("The Hobbit", "Hobbit: or There and Back Again") >= 0.8)
    }

    @Test fun seriesNamesFromTitlesAndMerging() {
        assertEquals("The Expanse" to 1.0, Names.seriesFromTitle("Leviathan Wakes (The Expanse Series, Book 1)"))
        // A bracketed year is not a series marker, so no pair is returned.
        assertEquals(null, Names.seriesFromTitle("Emma (1815)"))
        // the user's own spelling wins over an online-confirmed one and is kept as typed
        assertEquals(mapOf("The Expanse Series" to "the expanse", "Expanse" to "the expanse"), Names.mergeSeries(listOf(
            SeriesName("the expanse", 1, 0, 1), SeriesName("The Expanse Series", 3, 1, 0), SeriesName("Expanse", 2, 0, 0))))
        // otherwise the online-confirmed name, tidied, over the most-used one
        assertEquals(mapOf("the expanse" to "Expanse", "Expanse Series" to "Expanse"),
            Names.mergeSeries(listOf(SeriesName("the expanse", 3, 0, 0), SeriesName("Expanse Series", 1, 1, 0))))
    }

    @Test fun matchesNeedTheAuthorOrANearExactTitle() {
        assertEquals(1.0, matchScore("Time Machine", "Wells", "The Time Machine: An Invention", listOf("Herbert George Wells")), 1e-9)
        // With no author asked, an exact title scores 0.8 rather than 1.0.
        assertEquals(0.8, matchScore("The Time Machine", "", "The Time Machine", listOf("H. G. Wells")), 1e-9)
        assertEquals(0.0, matchScore("Emma", "Jane Austen", "Emma", listOf("Someone Else")), 1e-9)
        // A candidate that lists no authors gets a middle score of 0.5, instead of the zero that a
        // contradicting author gets.
        assertEquals(0.5, matchScore("Emma", "Jane Austen", "Emma", emptyList()), 1e-9)
    }
}
