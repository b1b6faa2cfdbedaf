/*
 * Extracts title, author, description, subjects, series and cover from e-book files. `read`
 * dispatches on a format string, typically one from `formatOf`, and turns any exception into an
 * empty FileMeta. EPUB goes through container.xml to the OPF package inside the zip, FB2 (plain or
 * the first zip entry) through its title-info element, and MOBI-family files by seeking through
 * the PalmDB record table, the MOBI header and the EXTH records. The XML paths share `dom`,
 * `children` and `text`. The binary path shares `bytes`, `u16`, `u32` and `recordOffset`, each of
 * which seeks before reading, so no read depends on where an earlier one left the file pointer.
 */
package uk.jj.shelfmark.scan

import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.io.StringReader
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource
import uk.jj.shelfmark.lookup.Names

/** Reads metadata from EPUB, FB2 and MOBI-family e-book files. */
object Metadata {

    /**
     * Extensions accepted by formatOf; only epub, fb2, fbz and the four MOBI-family names yield
     * metadata in read, the rest give an empty FileMeta.
     */
    val FORMATS = setOf("epub", "mobi", "azw", "azw3", "prc", "pdf", "txt", "rtf", "fb2", "fbz", "cbz", "cbr")

    fun formatOf(name: String): String? {
        val lower = name.lowercase()
        // Checked before the last-dot split, which would give "zip" and so null; e.g.
        // "Book.FB2.ZIP" gives "fbz".
        if (lower.endsWith(".fb2.zip")) return "fbz"
        // A name with no dot gets the default "", which is not in FORMATS, so null.
        val ext = lower.substringAfterLast('.', "")
        return if (ext in FORMATS) ext else null
    }

    /** Reads a file's metadata. The 'format' argument names the underlying type - 'fbz' is an
     * FB2 inside a zip. Returns an empty FileMeta if reading fails. */
    fun read(file: File, format: String): FileMeta =
        try {
            when (format) {
                "epub" -> epub(file)
                "fb2" -> file.inputStream().use { fb2(it) }
                "fbz" -> ZipInputStream(file.inputStream()).use { zin ->
                    zin.nextEntry  // the FB2 is read from the first entry
                    fb2(zin)
                }
                "mobi", "prc", "azw", "azw3" -> mobi(file)
                else -> FileMeta()
            }
        } catch (e: Exception) {
            // A malformed zip, an XML parse error or an EOFException from a MOBI offset past the
            // end all land here.
            FileMeta()
        }

    private fun dom(stream: InputStream): Document {
        val factory = DocumentBuilderFactory.newInstance()
        // Needed so getElementsByTagNameNS("*", ...) in children matches on local names whatever
        // prefix the book uses.
        factory.isNamespaceAware = true
        // Disable external entities - guards against XXE in hostile book metadata.
        runCatching { factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
        val builder = factory.newDocumentBuilder()
        // Any external entity resolves to empty input instead of being loaded from its system id.
        builder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
        return builder.parse(stream)
    }

    /** Descendant elements with the given local name, in any namespace. */
    private fun children(element: Element, name: String): List<Element> {
        val out = mutableListOf<Element>()
        // This searches all descendants in document order, not just direct children, so
        // firstOrNull gives the first match anywhere below.
        val nodes = element.getElementsByTagNameNS("*", name)
        for (i in 0 until nodes.length) out.add(nodes.item(i) as Element)
        return out
    }

    // --- EPUB ---

    private fun epub(file: File): FileMeta = ZipFile(file).use { zip ->
        val container = zip.getEntry("META-INF/container.xml") ?: return FileMeta()
        val containerDoc = zip.getInputStream(container).let { dom(it) }
        val rootfile = children(containerDoc.documentElement, "rootfile").firstOrNull() ?: return FileMeta()
        val opfPath = rootfile.getAttribute("full-path") ?: return FileMeta()
        val opfEntry = zip.getEntry(opfPath) ?: return FileMeta()
        val pkg = zip.getInputStream(opfEntry).let { dom(it) }.documentElement
        // e.g. "OEBPS/content.opf" gives "OEBPS/", while "content.opf" gives "", so base + href is
        // always a zip-relative path.
        val base = opfPath.substringBeforeLast('/', "")
            .let { if (it.isEmpty()) "" else "$it/" }

        val metas = children(pkg, "meta")
        fun metaByName(name: String) =
            metas.firstOrNull { it.getAttribute("name") == name }?.getAttribute("content").orEmpty()
        fun metaByProperty(prop: String) =
            metas.firstOrNull { it.getAttribute("property") == prop }?.let { text(it) }.orEmpty()

        // Cover: EPUB 3 declares cover-image; EPUB 2 uses <meta name="cover"> pointing at an item id.
        val items = children(pkg, "item")
        // properties is a space-separated list, so "cover-image" must appear as a whole token.
        var coverHref = items.firstOrNull { "cover-image" in it.getAttribute("properties").split(" ") }
            ?.getAttribute("href")
        if (coverHref == null) {
            // getAttribute returns "" for a missing id, so an empty cover name becomes null to
            // avoid matching items that have no id.
            val coverId = metaByName("cover").takeIf { it.isNotEmpty() }
            coverHref = items.firstOrNull { it.getAttribute("id") == coverId }?.getAttribute("href")
        }
        // Last fallback is any image item whose href mentions "cover". In the decoding below, '+'
        // is escaped first so URLDecoder keeps it as a plus rather than a space.
        if (coverHref == null) {
            coverHref = items.firstOrNull {
                it.getAttribute("media-type").startsWith("image/") &&
                    it.getAttribute("href").contains("cover", ignoreCase = true)
            }?.getAttribute("href")
        }
        // The href is URL-decoded and resolved against the OPF folder, e.g. "OEBPS/" +
        // "../Images/c%20v.jpg" gives "Images/c v.jpg". Entries of unknown size (-1), empty
        // entries and entries over MAX_COVER_BYTES give no cover.
        val cover = coverHref?.let { href ->
            zip.getEntry(normalise(base + URLDecoder.decode(href.replace("+", "%2B"), "UTF-8")))
                ?.takeIf { it.size in 1..MAX_COVER_BYTES }
                ?.let { entry -> zip.getInputStream(entry).use { it.readBytes() } }
        }

        // Only the first creator is used; the series index is parsed as a double, e.g. "2.5" gives
        // 2.5 and unparsable text gives null.
        FileMeta(
            title = text(children(pkg, "title").firstOrNull()),
            author = Names.tidyAuthor(text(children(pkg, "creator").firstOrNull())),
            description = stripHtml(text(children(pkg, "description").firstOrNull())),
            subjects = children(pkg, "subject").map { text(it) }.filter { it.isNotEmpty() },
            series = metaByName("calibre:series").ifEmpty { metaByProperty("belongs-to-collection") },
            seriesIndex = metaByName("calibre:series_index")
                .ifEmpty { metaByProperty("group-position") }.toDoubleOrNull(),
            cover = cover,
        )
    }

    // --- FB2 ---

    private fun fb2(stream: InputStream): FileMeta {
        val doc = dom(stream).documentElement
        // Without title-info the book yields an empty FileMeta.
        val info = children(doc, "title-info").firstOrNull() ?: return FileMeta()
        // Only the name parts that are present are joined, e.g. first-name "Anna" and last-name
        // "Kay" give "Anna Kay".
        val author = children(info, "author").firstOrNull()?.let { a ->
            listOf("first-name", "middle-name", "last-name")
                .mapNotNull { children(a, it).firstOrNull() }
                .joinToString(" ") { text(it) }.trim()
        }.orEmpty()
        val seq = children(info, "sequence").firstOrNull()
        // Genre codes have underscores turned into spaces; only the first sequence supplies series
        // and index.
        return FileMeta(
            title = text(children(info, "book-title").firstOrNull()),
            author = author,
            description = text(children(info, "annotation").firstOrNull()),
            subjects = children(info, "genre").map { text(it).replace('_', ' ') }.filter { it.isNotEmpty() },
            series = seq?.getAttribute("name").orEmpty(),
            seriesIndex = seq?.getAttribute("number")?.toDoubleOrNull(),
        )
    }

    // --- MOBI / AZW3 ---

    private fun mobi(file: File): FileMeta = RandomAccessFile(file, "r").use { raf ->
        if (file.length() < 100) return FileMeta()
        // The PalmDB type and creator fields sit together at byte 60.
        val type = bytes(raf, 60, 8).toString(Charsets.ISO_8859_1)
        if (type != "BOOKMOBI" && type != "TEXtREAd") return FileMeta()
        val records = u16(raf, 76)

        // Record 0 holds the PalmDOC header, with the MOBI header 16 bytes in.
        val rec0 = recordOffset(raf, 0)
        val mobi = rec0 + 16
        if (bytes(raf, mobi, 4).toString(Charsets.ISO_8859_1) != "MOBI") return FileMeta()
        val headerLen = u32(raf, mobi + 4)
        // 65001 is the UTF-8 code page; anything else is decoded as windows-1252.
        val utf8 = u32(raf, mobi + 12) == 65001L
        val cs = if (utf8) Charsets.UTF_8 else charset("windows-1252")

        // The full-name offset is relative to the start of record 0.
        val fullNameOffset = u32(raf, mobi + 68)
        val fullNameLen = u32(raf, mobi + 72).toInt()
        // A length outside 1..1024 leaves the title empty; EXTH type 503 can still set it below.
        var title = if (fullNameLen in 1..1024) bytes(raf, rec0 + fullNameOffset, fullNameLen).toString(cs) else ""

        val firstImage = u32(raf, mobi + 92)
        // Bit 0x40 of the EXTH flags says an EXTH block follows the MOBI header.
        val hasExth = (u32(raf, mobi + 112) and 0x40L) != 0L

        var author = ""; var description = ""; val subjects = mutableListOf<String>()
        var coverOffset = -1L
        if (hasExth) {
            var pos = mobi + headerLen
            if (bytes(raf, pos, 4).toString(Charsets.ISO_8859_1) == "EXTH") {
                // The declared count is capped at 500 records.
                val count = minOf(u32(raf, pos + 8).toInt(), 500)
                pos += 12
                repeat(count) {
                    // Each EXTH record is a type, a total length that includes its own 8-byte
                    // header, then the value.
                    val type = u32(raf, pos).toInt()
                    val len = u32(raf, pos + 4).toInt()
                    if (len < 8 || len > 1_000_000) return@repeat
                    val value = bytes(raf, pos + 8, len - 8)
                    when (type) {
                        // The first author wins, while a later description or 503 title replaces
                        // an earlier one.
                        100 -> if (author.isEmpty()) author = value.toString(cs)
                        103 -> description = value.toString(cs)
                        105 -> subjects.add(value.toString(cs))
                        503 -> title = value.toString(cs)
                        201 -> if (value.size >= 4)
                            // The cover offset is read big-endian and masked to unsigned; it
                            // counts from the first image record.
                            coverOffset = ByteBuffer.wrap(value).int.toLong() and 0xFFFFFFFFL
                    }
                    pos += len
                }
            }
        }

        var cover: ByteArray? = null
        if (coverOffset >= 0 && firstImage in 1 until records) {
            // e.g. firstImage 120 and coverOffset 3 select record 123.
            val idx = (firstImage + coverOffset).toInt()
            if (idx < records) {
                val start = recordOffset(raf, idx)
                // A record's size is the next record's start minus its own, or the file end for
                // the last record.
                val size = (recordEnd(records, file, raf, idx) - start).toInt()
                if (size in 1..MAX_COVER_BYTES) cover = bytes(raf, start, size)
            }
        }

        return FileMeta(
            title = title.trim(),
            author = Names.tidyAuthor(author),
            description = stripHtml(description),
            subjects = subjects.flatMap { it.split(";") }.map { it.trim() }.filter { it.isNotEmpty() },
            cover = cover,
        )
    }

    private fun recordEnd(records: Int, file: File, raf: RandomAccessFile, index: Int): Long =
        if (index + 1 < records) recordOffset(raf, index + 1) else file.length()

    // Upper bound (8 MB) on the size of a cover image.
    private const val MAX_COVER_BYTES = 8_000_000

    /**
     * The PalmDB record list starts at byte 78 with 8-byte entries whose first 4 bytes are the
     * offset, e.g. index 2 reads byte 94.
     */
    private fun recordOffset(raf: RandomAccessFile, index: Int): Long = u32(raf, 78 + index * 8L)

    private fun bytes(raf: RandomAccessFile, offset: Long, len: Int): ByteArray {
        val out = ByteArray(len)
        raf.seek(offset); raf.readFully(out); return out
    }

    /**
     * RandomAccessFile reads big-endian, matching the PalmDB layout.
     */
    private fun u16(raf: RandomAccessFile, offset: Long): Int { raf.seek(offset); return raf.readUnsignedShort() }

    private fun u32(raf: RandomAccessFile, offset: Long): Long {
        // The mask keeps values at or above 2^31 positive instead of sign-extending them.
        raf.seek(offset); return raf.readInt().toLong() and 0xFFFFFFFFL
    }

    // --- helpers ---

    /** Collapses a path with './' and '../' segments into a plain zip entry name. */
    private fun normalise(path: String): String {
        // e.g. "OEBPS/../Images/./c.jpg" gives "Images/c.jpg"; a ".." with nothing left to pop is
        // dropped.
        val out = ArrayDeque<String>()
        for (part in path.split('/')) when (part) {
            "", "." -> Unit
            ".." -> if (out.isNotEmpty()) out.removeLast()
            else -> out.addLast(part)
        }
        return out.joinToString("/")
    }

    /**
     * Whitespace runs collapse to single spaces; a null node gives "".
     */
    private fun text(node: Node?): String =
        node?.textContent?.replace(Regex("\\s+"), " ")?.trim().orEmpty()

    /**
     * Tags become spaces so words on either side of a tag don't run together.
     */
    private fun stripHtml(value: String): String =
        value.replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()
}
