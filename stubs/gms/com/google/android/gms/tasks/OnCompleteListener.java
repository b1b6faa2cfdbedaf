// A stand-in for tests and the start command, NOT Google Play services: Task's completion callback.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
