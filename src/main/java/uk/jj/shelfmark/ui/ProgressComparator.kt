/*
 * Orders annotations by ascending progress for both the notes list and export.
 */
package uk.jj.shelfmark.ui

import uk.jj.shelfmark.data.AnnotationWithBook

class ProgressComparator : Comparator<AnnotationWithBook> {
    override fun compare(a: AnnotationWithBook, b: AnnotationWithBook): Int =
        compareValues(a.a.progress, b.a.progress)
}
