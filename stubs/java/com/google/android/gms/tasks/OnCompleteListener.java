// Stand-in for Google Play services' task completion listener (sign-in service).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
