/*
 * Checks Metadata.read and Metadata.formatOf against small books built on the fly. zip writes
 * named text entries into a file. epub wraps the given OPF metadata and manifest in the
 * container.xml and content.opf an EPUB reader looks for first. Results are compared as whole
 * FileMeta values, so title, author, description, subjects, series and index are all checked at
 * once, with cover bytes checked on their own.
 */
package uk.jj.shelfmark.scan

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Writes a zip of [entries] (name to text) into [file]. */
internal fun zip(file: File, vararg entries: Pair<String, String>): File = file.also {
    // Each pair becomes one entry, written in order. use closes the stream, which writes the zip's
    // central directory so the file can be read back.
    ZipOutputStream(it.outputStream()).use { z -> for ((n, t) in entries) { z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) } }
}

/** An EPUB whose OPF sits in OEBPS/ with [metadata] and [manifest] as given. */
internal fun epub(file: File, metadata: String, manifest: String = "", vararg more: Pair<String, String>) = zip(file,
    "META-INF/container.xml" to """<container xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""",
    "OEBPS/content.opf" to """<package xmlns="http://www.idpf.org/2007/opf" xmlns:dc="http://purl.org/dc/elements/1.1/"><metadata>$metadata</metadata><manifest>$manifest</manifest></package>""",
    *more)

class MetadataTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun epubOpfGivesTitleCreatorSeriesSubjectsAndCover() {
        // EPUB 2: calibre series, "Last, First" creator, cover named by <meta name="cover"> with a relative, escaped href
        val m = Metadata.read(epub(tmp.newFile("a.epub"), """<dc:title>Emma</dc:title><dc:creator>Austen, Jane</dc:creator>
            <dc:subject>Matchmaking</dc:subject><dc:subject> England -- Fiction </dc:subject>
            <dc:description>&lt;p&gt;Handsome,&lt;/p&gt;&lt;p&gt;clever&lt;/p&gt;</dc:description>
            <meta name="calibre:series" content="Novels"/><meta name="calibre:series_index" content="4"/><meta name="cover" content="c"/>""",
            """<item id="c" href="../Images/c%20v.jpg" media-type="image/jpeg"/>""", "Images/c v.jpg" to "JPEG"), "epub")
        // "Austen, Jane" is turned round to "Jane Austen". The HTML description loses its tags,
        // with paragraphs joined by a space. Subjects are trimmed, and series_index 4 becomes 4.0.
        // The cover is nulled out because a ByteArray in a data class compares by reference.
        assertEquals(FileMeta("Emma", "Jane Austen", "Handsome, clever", listOf("Matchmaking", "England -- Fiction"), "Novels", 4.0),
            m.copy(cover = null))
        // The cover href ../Images/c%20v.jpg is resolved against OEBPS/ and unescaped to the entry
        // "Images/c v.jpg".
        assertEquals("JPEG", String(m.cover!!))
        // EPUB 3 names the series with belongs-to-collection / group-position
        val e3 = Metadata.read(epub(tmp.newFile("b.epub"), """<dc:title>Persuasion</dc:title>
            <meta property="belongs-to-collection">Six Novels</meta><meta property="group-position">6</meta>"""), "epub")
        assertEquals("Six Novels" to 6.0, e3.series to e3.seriesIndex)
    }

    @Test fun fb2AndZippedFb2() {
        val fb2 = """<FictionBook xmlns="http://www.gribuser.ru/xml/fictionbook/2.0"><description><title-info>
            <genre>sf_history</genre><author><first-name>Herbert</first-name><middle-name>George</middle-name><last-name>Wells</last-name></author>
            <book-title>The Time Machine</book-title><annotation><p>An inventor travels on.</p></annotation>
            <sequence name="Romances" number="1"/></title-info></description><body/></FictionBook>"""
        // The genre sf_history becomes "sf history", and first, middle and last names are joined
        // with spaces.
        val want = FileMeta("The Time Machine", "Herbert George Wells", "An inventor travels on.", listOf("sf history"), "Romances", 1.0)
        assertEquals(want, Metadata.read(tmp.newFile("t.fb2").apply { writeText(fb2) }, "fb2"))
        // The fbz format reads the .fb2 inside the zip and gives the same result as the plain
        // file.
        assertEquals(want, Metadata.read(zip(tmp.newFile("t.fb2.zip"), "t.fb2" to fb2), "fbz"))
    }

    @Test fun formatsAndUnreadableFiles() {
        // The double extension .fb2.zip is matched regardless of case. Otherwise the last
        // extension counts, and an unknown one gives null.
        assertEquals("fbz", Metadata.formatOf("Book.FB2.zip"))
        assertEquals("azw3", Metadata.formatOf("a.b.azw3"))
        assertNull(Metadata.formatOf("notes.docx"))
        // a broken file reads as a book without metadata, so its file name is used
        assertEquals(FileMeta(), Metadata.read(tmp.newFile("x.epub").apply { writeText("not a zip") }, "epub"))
        // An OPF cut off mid-element also gives an empty FileMeta, not partial fields.
        assertEquals(FileMeta(), Metadata.read(epub(tmp.newFile("y.epub"), "<dc:title>Cut"), "epub"))
    }
}
