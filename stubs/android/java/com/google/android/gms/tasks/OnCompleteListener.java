// A stand-in of Play services' task listener for local runs and tests.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
