// A stand-in for tests and the start command, NOT Google Play services: the Task that
// AuthorizationClient.authorize returns, with just what kotlinx.coroutines.tasks.await() calls.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {
    public abstract boolean isComplete();

    public abstract boolean isCanceled();

    public abstract TResult getResult();

    public abstract Exception getException();

    public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener);
}
