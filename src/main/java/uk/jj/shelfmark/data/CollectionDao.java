package uk.jj.shelfmark.data;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public interface CollectionDao {
  public abstract Flow watch();

  public abstract Object allIncludingDeleted(final Continuation $completion);

  public abstract Object allLinksIncludingDeleted(final Continuation $completion);

  public abstract Object idsForBook(final String md5,
      final Continuation $completion);

  public abstract Flow counts();

  /**
   * These two upsert overloads are chosen by the Java argument type, BookCollection or
   * CollectionBook, so passing a bare null is ambiguous and needs a cast.
   */
  public abstract Object upsert(final BookCollection value,
      final Continuation $completion);

  public abstract Object upsert(final CollectionBook link,
      final Continuation $completion);
}
