/*
 * Names stats periods, each carrying a display label and a noun, and caches them once as a Kotlin
 * EnumEntries list.
 */
package uk.jj.shelfmark.stats;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum Period {
    /**
     * ALL alone has an empty noun; the other three pair a capitalised label with its lowercase
     * form.
     */
    WEEK("Week", "week"), MONTH("Month", "month"), YEAR("Year", "year"), ALL("All", "");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String label;
    private final String noun;

    Period(String label, String noun) {
        this.label = label;
        this.noun = noun;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public final String getLabel() {
        return label;
    }

    public final String getNoun() {
        return noun;
    }
}
