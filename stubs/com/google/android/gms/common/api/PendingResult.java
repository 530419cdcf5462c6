// Stand-in for Play services' PendingResult: the stand-ins know their result at once; it reaches the callback on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

public class PendingResult<R extends Result> {
    private final R result;

    /** For the stand-ins only (the real class is abstract). */
    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(@NonNull final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
