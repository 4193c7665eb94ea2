// Plain stand-in for Google Play services' Task, written for this project (not the real SDK).
// Always already complete: it holds either a result or the exception it failed with.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception != null) {
            // A failure of another type raises ClassCastException, not the library's
            // RuntimeExecutionException.
            throw exceptionType.cast(exception);
        }
        return result;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
