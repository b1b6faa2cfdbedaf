/*
 * Enumerates the reader's sheet choices, None included, and caches them once as a Kotlin
 * EnumEntries list.
 */
package uk.jj.shelfmark.reader;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum Sheet {
    None, Contents, Settings, More, Search, Voice;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
