package uk.jj.shelfmark.data;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Methods returning Object take a trailing Continuation and are Kotlin suspend functions; hub and
 * watchForBook return a Flow instead.
 */
public interface AnnotationDao {
  public abstract Object forBook(final String md5, final Continuation<? super List<Annotation>> $completion);

  public abstract Object allIncludingDeleted(final Continuation<? super List<Annotation>> $completion);

  public abstract Object byId(final String id, final Continuation<? super Annotation> $completion);

  public abstract Flow<List<AnnotationWithBook>> hub();

  public abstract Object upsert(final Annotation annotation, final Continuation<? super Unit> $completion);

  public abstract Flow<List<Annotation>> watchForBook(final String md5);
}
