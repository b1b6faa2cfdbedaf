package uk.jj.shelfmark.reader

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

// Opens the document and returns the height/width ratio of each page.
private fun PdfFastActivity.loadRatios(path: String): List<Float> {
    pfd = ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    val pr = PdfRenderer(pfd!!)
    renderer = pr
    // Pages are kept open only one at a time; a 595×842 page gives about 1.415.
    return (0 until pr.pageCount).map { i ->
        pr.openPage(i).use { page -> page.height.toFloat() / page.width }
    }
}
