// Stand-in for Google Play services' Status (no device Play services under Robolectric).
package com.google.android.gms.common.api;

public final class Status {
    private final int code;

    public Status(int statusCode) {
        code = statusCode;
    }

    public boolean isSuccess() {
        return code <= 0;
    }
}
