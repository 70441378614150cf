// Stand-in for Google Play services' OnSuccessListener (no device Play services under Robolectric).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
