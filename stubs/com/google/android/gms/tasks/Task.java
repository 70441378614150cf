// Stand-in for Google Play services' Task (no device Play services under Robolectric).
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final boolean success;

    private final TResult result;

    public Task(boolean success, TResult result) {
        this.success = success;
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(Activity a, OnSuccessListener<? super TResult> l) {
        if (success) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // Only a destroyed activity stops delivery here, whereas Play services removes an
                // activity-scoped listener once the activity stops.
                if (!a.isDestroyed()) {
                    l.onSuccess(result);
                }
            });
        }
        return this;
    }
}
