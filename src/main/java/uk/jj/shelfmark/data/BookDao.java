package uk.jj.shelfmark.data;

import androidx.sqlite.db.SupportSQLiteQuery;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Methods returning Object take a raw Continuation and are suspend functions; the others return a
 * Flow. A book can be looked up by long id, md5, path or the fileId given to byDriveId.
 */
public interface BookDao {
  public abstract Object byPath(final String path,
      final Continuation $completion);

  public abstract Object byMd5(final String md5,
      final Continuation $completion);

  public abstract Object all(final Continuation $completion);

  /**
   * Takes a query built by the caller, so its SQL and arguments are fixed at each call site rather
   * than in this interface.
   */
  public abstract Flow lite(SupportSQLiteQuery q);

  public abstract Object allDrive(final Continuation $completion);

  public abstract Object allLocal(final Continuation $completion);

  public abstract Flow titleDuplicates();

  /**
   * A book id is a long, unlike the String id used by AnnotationDao.byId.
   */
  public abstract Object byId(final long id, final Continuation $completion);

  public abstract Object byDriveId(final String fileId,
      final Continuation $completion);

  public abstract Object insert(final Book book, final Continuation $completion);

  public abstract Object update(final Book book, final Continuation $completion);

  public abstract Object delete(final Book book, final Continuation $completion);

  public abstract Flow watch(final long id);

  public abstract Flow readingNow(final boolean includeHidden);

  public abstract Flow count(final boolean includeHidden);

  public abstract Object pendingNow(final Continuation $completion);

  public abstract Flow pendingCount();

  public abstract Object pendingLookups(final int limit, final boolean includeHidden,
      final Continuation $completion);

  public abstract Flow firstPassCount(final boolean includeHidden);

  public abstract Object firstPassNow(final boolean includeHidden,
      final Continuation $completion);

  public abstract Flow secondCount(final boolean includeHidden);

  public abstract Object secondNow(final boolean includeHidden,
      final Continuation $completion);

  public abstract Object authorRawsNow(final boolean includeHidden,
      final Continuation $completion);

  public abstract Object pendingSecond(final int limit, final boolean includeHidden,
      final Continuation $completion);

  public abstract Object pendingRefine(final int limit,
      final Continuation $completion);

  public abstract Object pendingSeries(final int limit, final boolean includeHidden,
      final Continuation $completion);

  public abstract Object seriesCheckedId(final long id,
      final Continuation $completion);

  /**
   * confidence is a double passed with the series name and source in one call, so all three are
   * supplied together.
   */
  public abstract Object setSeriesOnline(final String md5, final String seriesName,
      final String newSeriesSource, final double confidence,
      final Continuation $completion);

  public abstract Object setSeriesNameOnline(final String md5, final String renamedFrom,
      final String newSeriesSource,
      final Continuation $completion);

  public abstract Object seriesChecked(final String md5, final String source,
      final Continuation $completion);

  public abstract Object seriesFailed(final long id, final Continuation $completion);

  public abstract Object renameSeries(final String fromName, final String toName,
      final Continuation $completion);

  public abstract Object forgiveTries(final Continuation $completion);

  public abstract Object retryWeak(final Continuation $completion);

  public abstract Object resetLookups(final Continuation $completion);

  public abstract Object recheckUnsorted(final boolean includeHidden,
      final Continuation $completion);

  public abstract Object lastOpened(final Continuation $completion);

  public abstract Object seriesNames(final Continuation $completion);

  public abstract Flow categoryCounts(final boolean includeHidden);

  public abstract Flow authorRaws(final boolean includeHidden);

  public abstract Flow authors(final boolean includeHidden);

  public abstract Flow identicalDuplicates();

  public abstract Flow seriesBeingRead(final boolean includeHidden);

  public abstract Flow seriesIndexes(final String series,
      final boolean includeHidden);

  public abstract Flow seriesPendingCount(final boolean includeHidden);

  public abstract Object seriesPendingNow(final boolean includeHidden,
      final Continuation $completion);

  public abstract Flow unsortedChecking(final boolean includeHidden);

  public abstract Flow seriesList(final boolean includeHidden);

  public abstract Flow seriesRows(final boolean includeHidden);

  public abstract Flow chipCounts(final boolean includeHidden,
      final long collectionId);

  public abstract Flow statBooks();

  public abstract Flow recentlyAdded(final boolean includeHidden);

  public abstract Flow finishedSince(final long since);
}
