/*
 * Orders annotation entries by ascending `progress` read through their `a` member.
 */
package uk.jj.shelfmark.ui

import uk.jj.shelfmark.data.AnnotationWithBook

class AnnotationProgressComparator : Comparator<AnnotationWithBook> {
    override fun compare(a: AnnotationWithBook, b: AnnotationWithBook) =
        compareValues(a.a.progress, b.a.progress)
}
