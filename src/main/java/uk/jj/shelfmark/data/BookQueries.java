package uk.jj.shelfmark.data;

/**
 * Books due for series detection: not yet placed ({@code seriesState = 0}), tried fewer than
 * three times, not from source 9, visible, with an author, outside {@code Documents}, and whose
 * lookup has finished ({@code lookupState != 0}) or been tried three times. PDFs only when
 * {@code :pdf} is set.
 */
public final class BookQueries {

    /**
     * The catPath test is an exact text match, so subfolders such as Documents/Manuals are not
     * excluded. A NULL author also fails author != ''. Any query using this must bind :pdf.
     */
    static final String SERIES_DUE =
            "seriesState = 0 AND seriesTries < 3 AND seriesSource != 9"
                    + " AND hidden = 0 AND author != '' AND catPath != '"
                    + "Documents" + "'"
                    + " AND (lookupState != 0 OR lookupTries >= 3)"
                    + " AND (:pdf OR format != 'pdf')";
}
