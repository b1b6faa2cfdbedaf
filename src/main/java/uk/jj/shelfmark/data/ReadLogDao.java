package uk.jj.shelfmark.data;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public interface ReadLogDao {

    /** Keeps the existing row when one already exists. */
    Object insert(ReadEntry entry, Continuation<? super Unit> $completion);

    /** Replaces existing rows. */
    Object put(List<ReadEntry> entries, Continuation<? super Unit> $completion);

    /**
     * Adds the given amounts to rows matching day, hour, md5 and device. Resolves to the number of
     * rows changed. 0 means no such row, and none is created.
     */
    Object bump(String day, int hour, String md5, String device,
                int seconds, int words, int pages,
                Continuation<? super Integer> $completion);

    /**
     * Every entry from every device, unordered.
     */
    Object all(Continuation<? super List<ReadEntry>> $completion);

    /**
     * Emits the full log again after any change to reading_log.
     */
    Flow<List<ReadEntry>> watch();

    /** Summed seconds, words and pages for one book. */
    Flow<ReadTotals> forBook(String md5);

    /** Entries from one device from the given day on. */
    Object own(String device, String fromDay,
               Continuation<? super List<ReadEntry>> $completion);
}
