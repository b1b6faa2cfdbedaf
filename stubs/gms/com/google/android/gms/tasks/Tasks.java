// A stand-in for tests and the start command, NOT Google Play services: a Task that is already done,
// which is all the stand-in AuthorizationClient needs (its answer is local and immediate).
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public final class Tasks {
    private Tasks() {}

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>() {
            @Override public boolean isComplete() { return true; }
            @Override public boolean isCanceled() { return false; }
            @Override public TResult getResult() { return result; }
            @Override public Exception getException() { return null; }
            @Override public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
                Task<TResult> self = this;
                executor.execute(() -> listener.onComplete(self));
                return this;
            }
        };
    }
}
