// Stand-in for Google Play services' OnCompleteListener: called with a Task once it completes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
