// Plain stand-in for Google Play services' OnCompleteListener, written for this project (not the real SDK).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
